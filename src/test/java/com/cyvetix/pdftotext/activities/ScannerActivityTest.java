/*
 * Tests ScannerActivity's page detection: a gallery pick and a run of live preview frames both
 * lead to a JPEG saved cropped to the detected page. That JPEG goes to CropImageActivity, whose
 * result the scanner passes on to MainActivity with upload extras, and awaitCrop and finishCrop
 * chain those steps for each test. setUp grants the camera and registers a back camera at 90
 * degrees before building the activity. The tests read the private camera, frameBusy and HUD
 * elements fields by reflection, so renaming those fields breaks them.
 */
package com.cyvetix.pdftotext.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AlertDialog;

import com.cyvetix.pdftotext.AppTestRunner;
import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.TestSupport;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scanner finds a light page on a dark background, saves it cropped to the page, crops and hands it on. */
@RunWith(AppTestRunner.class)
public class ScannerActivityTest {

	private ScannerActivity activity;

	@Before
	public void setUp() {
		TestSupport.grant(Manifest.permission.CAMERA);
		Camera.CameraInfo back = new Camera.CameraInfo();
		// The 90-degree orientation is why the saved scan's width and height come out swapped
		// against the page's sides.
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		// The camera info has to be registered before setup, so the activity opens a camera and
		// does not finish.
		activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
		assertFalse(activity.isFinishing());
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	/** Gallery button (106): the picked photo's page is found, saved cropped to it, cropped and sent to MainActivity. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = DecodingMedia.class)
	public void pickedImageIsScannedCroppedAndUploaded() throws Exception {
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		// The page's corners are (180,60), (470,90), (440,430) and (150,400); the top edge is
		// about √(290²+30²) ≈ 291 long and the right edge about √(30²+340²) ≈ 341.
		canvas.drawColor(Color.rgb(40, 40, 40));
		Path page = new Path();
		page.moveTo(180, 60);
		page.lineTo(470, 90);
		page.lineTo(440, 430);
		page.lineTo(150, 400);
		page.close();
		Paint white = new Paint();
		white.setColor(Color.rgb(235, 235, 230));
		canvas.drawPath(page, white);
		File file = new File(activity.getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}

		activity.findViewById(R.id.media_picture_button).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(106, picker.requestCode);
		// The result URI is decoded through DecodingMedia, so the scanner sees the drawn pixels.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

		ShadowActivity.IntentForResult crop = awaitCrop();
		// The saved scan is the page alone (about 291 x 341), turned upright by 90 degrees.
		Bitmap scan;
		try (FileInputStream in = new FileInputStream(crop.intent.getData().getPath())) {
			scan = BitmapFactory.decodeStream(in);
		}
		assertEquals(341, scan.getWidth(), 12);
		assertEquals(291, scan.getHeight(), 12);
		// The centre is page white, and a light pixel at (8,8) shows the corner is page rather
		// than the grey background (40) as well.
		assertTrue(Color.red(scan.getPixel(scan.getWidth() / 2, scan.getHeight() / 2)) > 200);
		assertTrue(Color.red(scan.getPixel(8, 8)) > 150);

		Intent main = finishCrop(crop);
		// For a picked file the upload name keeps its extension, unlike a captured scan.
		assertEquals("photo.jpg", main.getStringExtra("upload_file_name"));
	}

	/** Gallery button with a file that is no image: the scanner says so and closes instead of staying on its processing screen. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = DecodingMedia.class)
	public void unreadablePickedFileClosesTheScanner() throws Exception {
		File file = new File(activity.getCacheDir(), "notes.jpg");
		// BitmapFactory returns null for these bytes, which is the path that should close the
		// scanner.
		Files.write(file.toPath(), "not an image".getBytes());
		activity.findViewById(R.id.media_picture_button).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The scanner finishes off the main thread's direct path, so the test waits for it.
		TestSupport.await(() -> activity.isFinishing());
		assertEquals(activity.getString(R.string.cannot_get_file_info), ShadowToast.getTextOfLatestToast());
	}

	/** Preview frames of the same page with auto-detection on lead to the capture, saved and cropped like a pick. */
	@Test
	public void stablePageInPreviewIsCaptured() throws Exception {
		SurfaceView surfaceView = activity.findViewById(R.id.surfaceView);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
		// Reporting a 640 x 480 surface to every callback starts the preview, and the camera it
		// opened is then read from the private field.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceChanged(holder, 0, 640, 480);
		}
		Camera camera = ReflectionHelpers.getField(activity, "camera");
		// The take-picture tap comes before the frames, which then lead to the capture on their
		// own.
		activity.findViewById(R.id.take_picture_button).performClick();

		// An NV21 frame holds 640 x 480 luma bytes plus half as many chroma bytes, 460800 in all,
		// and chroma 128 means no colour.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < 480; y++) {
			for (int x = 0; x < 640; x++) {
				// Luma 225 for x 161–479 and y 81–399 and 30 elsewhere makes a bright square of
				// about 319 x 319, hence the 320 x 320 checked below.
				nv21[y * 640 + x] = (byte) (x > 160 && x < 480 && y > 80 && y < 400 ? 225 : 30);
			}
		}
		// The same frame is sent three times, waiting each time for frameBusy to clear so that
		// each frame is processed before the next arrives.
		for (int frame = 0; frame < 3; frame++) {
			shadowOf(camera).invokePreviewCallback(nv21);
			TestSupport.await(() -> !(boolean) ReflectionHelpers.getField(activity, "frameBusy"));
			if (frame == 0) {
				// The page's outline is on the HUD
				assertEquals(1, ((List<?>) ReflectionHelpers.getField(activity.findViewById(R.id.hud), "elements")).size());
			}
		}
		ShadowActivity.IntentForResult crop = awaitCrop();
		String scan = new File(crop.intent.getData().getPath()).getName();
		assertTrue(scan, scan.matches("Scan-.*\\.jpg"));
		// The last preview frame cut to the page (320 x 320)
		Mat saved = Imgcodecs.imread(crop.intent.getData().getPath());
		assertEquals(320, saved.cols(), 10);
		assertEquals(320, saved.rows(), 10);
		// A captured scan's upload name is its file name without .jpg.
		assertEquals(scan.replace(".jpg", ""), finishCrop(crop).getStringExtra("upload_file_name"));
	}

	/** A camera with autofocus but no continuous-video focus (the stand-in's modes: auto) still looks for the page in its frames. */
	@Test
	public void autoFocusCameraLooksForThePage() throws Exception {
		// With autofocus reported, the camera is set to FOCUS_MODE_AUTO.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceChanged(holder, 0, 640, 480);
		}
		Camera camera = ReflectionHelpers.getField(activity, "camera");
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		// frameBusy is already true when the callback returns, so the frame was taken up for
		// processing, and it clears later.
		assertTrue(ReflectionHelpers.getField(activity, "frameBusy"));
		TestSupport.await(() -> !(boolean) ReflectionHelpers.getField(activity, "frameBusy"));
	}

	/** The flash button toggles the torch; without camera access the explanation dialog asks with request 203. */
	@Test
	public void flashTogglesTorchAndCameraPermissionIsAsked() {
		// With a flash reported, each tap switches between torch and off.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		Camera camera = ReflectionHelpers.getField(activity, "camera");
		activity.findViewById(R.id.flash_button).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		activity.findViewById(R.id.flash_button).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

		// With the camera denied, a new scanner shows the explanation dialog, and its positive
		// button asks with request 203.
		shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.CAMERA);
		ScannerActivity denied = Robolectric.buildActivity(ScannerActivity.class).setup().get();
		((AlertDialog) TestSupport.dialog(denied.getString(R.string.ok_i_understand))).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(203, shadowOf(denied).getLastRequestedPermission().requestCode);
	}

	/** MediaStore.Images.Media.getBitmap as Android runs it (Robolectric's own answers a blank 100 x 100 bitmap). */
	@Implements(MediaStore.Images.Media.class)
	public static class DecodingMedia {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
			// Decodes whatever the URI's stream holds, so a file that is not an image gives null
			// instead of a bitmap.
			try (InputStream in = resolver.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	/** Waits for the scan thread and the save task until the crop screen is started for result. */
	private ShadowActivity.IntentForResult awaitCrop() throws Exception {
		// The scan and the save run off the main thread, so the crop launch is waited for, and it
		// must use CropImage's request code.
		TestSupport.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, next.requestCode);
		return next;
	}

	/** Crops with the crop screen and returns the MainActivity intent the scanner starts with the result. */
	private Intent finishCrop(ShadowActivity.IntentForResult crop) {
		// The crop screen is built from the scanner's own intent, cropped, and its result is fed
		// back to the scanner, which starts MainActivity with a file: URI and finishes.
		CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
		ImageConversionTest.clickCrop(cropScreen);
		shadowOf(activity).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getStringExtra("upload_file_intent").startsWith("file:"));
		assertTrue(activity.isFinishing());
		return main;
	}
}
