/*
 * Runs a camera document scanner: once camera permission is granted it opens the camera, converts
 * each NV21 preview frame to an RGBA Mat and hands it to a background ScanThread, one frame at a
 * time. The thread reports back through the ScanListener methods here: onFrameDone lets the next
 * frame through, onCaptureRequested triggers a shot, and onScanReady delivers a finished
 * ScanFrame. A full picture, from the camera or from an image picked in the gallery (request 106),
 * is sent as request 2; SaveScanTask writes the result to external storage and opens the crop
 * screen. The crop result is forwarded to MainActivity with a derived file name. Boolean flags
 * shared between UI callbacks, the preview callback and the listener methods decide when frames
 * are sent and when a capture may start.
 */
package com.cyvetix.pdftotext.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.scanner.HUDCanvasView;
import com.cyvetix.pdftotext.scanner.ScanFrame;
import com.cyvetix.pdftotext.scanner.ScanRequest;
import com.cyvetix.pdftotext.scanner.ScanThread;
import com.cyvetix.pdftotext.scanner.ScanThread.ScanListener;
import com.crashlytics.android.Crashlytics;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ScannerActivity extends AppCompatActivity implements ScanListener {

	static {
		// Runs once when the class loads, so the OpenCV native code is loaded before any Mat below
		// is created.
		OpenCVLoader.initDebug();
	}

	// Camera view and drawing
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	private FrameLayout cameraFrame;
	private FrameLayout takePictureButton;
	private FrameLayout flashButton;
	private FrameLayout mediaPickerButton;
	private ImageView flashImage;
	private LinearLayout detectingLayout;
	private LinearLayout processingLayout;

	private FrameLayout flashFrame;
	private FrameLayout mediaFrame;


	/**
	 * Created lazily by playShutterSound on first use and reused for later shots; released in
	 * onDestroy.
	 */
	private MediaPlayer shutterPlayer = null;

	// Background thread
	private Handler handler;
	/**
	 * Created in onCreate and quit in onDestroy; receives request code 1 for preview frames and
	 * code 2 for full pictures.
	 */
	private ScanThread scanThread;

	// Flags
	private boolean flashOn;
	/**
	 * The first tap on the capture button sets this and the second tap captures; openCamera,
	 * takePicture and SaveScanTask reset it. Its negation is passed with each preview request.
	 */
	private boolean autoDetectEnabled;
	private FrameLayout overlayFrame;
	/**
	 * Gates preview frames: set true when continuous-video focus is unavailable, otherwise toggled
	 * by the AutoFocusMoveCallback, false while the lens moves.
	 */
	private boolean focusReady;
	/**
	 * Set after surfaceChanged and after each onPictureTaken; takePicture clears it so a second
	 * shot cannot start until the first picture arrives.
	 */
	private boolean captureReady;
	private HUDCanvasView hudView;
	/**
	 * True while a preview frame is with the scan thread; onFrameDone clears it, so at most one
	 * preview request is outstanding.
	 */
	private boolean frameBusy;

	// "Take Picture" button state
	private boolean captureRequested;
	/**
	 * Kept in a field so rebindSurfaceView can attach the same callback to a new holder.
	 */
	private SurfaceHolder.Callback surfaceCallback;
	/**
	 * Set from the gallery result and read by GalleryImageLoader on its worker thread.
	 */
	private Uri pickedFileUri;
	/**
	 * Only used to derive the upload file name; cleared when cropping errors out or is cancelled.
	 */
	private String selectedFileUri;
	private byte[] capturedJpeg;
	/**
	 * Width over height of the chosen preview size; pickPictureSize compares against it, so it
	 * must be set before that call.
	 */
	private float previewAspectRatio;
	/**
	 * Set only by the capture branch of saveScan; read to start cropping, to name the upload and
	 * to delete the file afterwards.
	 */
	private String scanFilePath;
	/**
	 * EXIF expects colons in the date part, unlike the file-name pattern used in saveScan.
	 */
	private SimpleDateFormat exifDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
	private File scanDirectory;
	/**
	 * Set when a gallery image comes back; onResume runs after onActivityResult, and openCamera
	 * then shows the processing state instead of opening the camera, clearing the flag once.
	 */
	private boolean filePickerPending;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The crop screen started by SaveScanTask reports here; its result is either forwarded to
		// MainActivity or dropped.
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

			if (resultCode == Activity.RESULT_OK) {

				if (data != null) {
					CropImage.ActivityResult result = CropImage.getActivityResult(data);
					Intent uploadIntent = new Intent(ScannerActivity.this, MainActivity.class);
					String croppedUri = result.getUri().toString();

					uploadIntent.putExtra("upload_file_intent", croppedUri);

					
					// Name precedence: display name of the picked gallery file, then the base name
					// of the saved scan, then the base name of the cropped URI. resolveFileName
					// runs twice, once to test and once to use.
					if (selectedFileUri != null && resolveFileName(Uri.parse(selectedFileUri)) != null) {
						uploadIntent.putExtra("upload_file_name", resolveFileName(Uri.parse(selectedFileUri)));
					} else if (scanFilePath != null) {
						// Keeps the text between the last '/' and the last '.', e.g.
						// "/storage/App/Scan-1.jpg" gives "Scan-1".
						uploadIntent.putExtra("upload_file_name", scanFilePath.substring(scanFilePath.lastIndexOf("/") + 1, scanFilePath.lastIndexOf(".")));
					} else {
						uploadIntent.putExtra("upload_file_name", croppedUri.substring(croppedUri.lastIndexOf("/") + 1, croppedUri.lastIndexOf(".")));
					}

					uploadIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					uploadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(uploadIntent);
					// Finishing here keeps the scanner out of the back stack once the upload
					// screen opens.
					finish();
				} else {
					Toast.makeText(ScannerActivity.this, getString(R.string.try_again), Toast.LENGTH_LONG).show();
				}

			} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
				selectedFileUri = null;
			} else if (resultCode == Activity.RESULT_CANCELED) {
				selectedFileUri = null;
			}

			// The scan file is removed after every crop outcome; deleting scanDirectory only
			// succeeds when the folder is empty.
			if (scanFilePath != null) {
				new File(scanFilePath).delete();
				scanDirectory.delete();
			}
		}

		// Request 106 is the gallery picker started by mediaPickerButton; the image is loaded off
		// the main thread by GalleryImageLoader.
		if (resultCode == RESULT_OK && requestCode == 106 && data != null) {
			filePickerPending = true;
			showProcessingState();
			pickedFileUri = data.getData();
			selectedFileUri = pickedFileUri.toString();
			new GalleryImageLoader().execute();
		} else if (resultCode != RESULT_OK && requestCode == 106 && data != null) {
			Toast.makeText(ScannerActivity.this, getResources().getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_scanner);

		// Created on the main thread, so work posted to it by the scan thread runs on the UI
		// looper.
		handler = new Handler();

		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

		surfaceView = findViewById(R.id.surfaceView);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		hudView = findViewById(R.id.hud);
		takePictureButton = findViewById(R.id.take_picture_button);
		flashButton = findViewById(R.id.flash_button);
		mediaPickerButton = findViewById(R.id.media_picture_button);
		flashImage = findViewById(R.id.flash_image);
		detectingLayout = findViewById(R.id.detecting_document_layout);
		processingLayout = findViewById(R.id.processing_document_layout);

		cameraFrame =  findViewById(R.id.camera_frame);
		flashFrame = findViewById(R.id.flash_frame);
		mediaFrame = findViewById(R.id.media_frame);

		// Start scan thread
		scanThread = new ScanThread(handler, hudView);
		// The listener is attached before the thread starts, so no callback can arrive without a
		// target.
		scanThread.setListener(this);
		scanThread.start();
		scanThread.getLooper();

		overlayFrame = findViewById(R.id.frame_overlay);
		
		// Surface callback for camera
		surfaceCallback = new SurfaceHolder.Callback() {

			@Override
			public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
				if (camera == null)
					return;

				Parameters params = camera.getParameters();
				List<Size> previewSizes = params.getSupportedPreviewSizes();
				// Takes the largest preview size by area; the width and height arguments play no
				// part in the choice.
				Size previewSize = pickPreviewSize(previewSizes, width, height);
				params.setPreviewSize(previewSize.width, previewSize.height);

				previewAspectRatio = (float) previewSize.width / previewSize.height;

				// Pick the largest picture size matching the preview aspect ratio
				List<Size> pictureSizes = params.getSupportedPictureSizes();
				Size pictureSize = pickPictureSize(pictureSizes, width, height);
				// And set it in camera parameters
				params.setPictureSize(pictureSize.width, pictureSize.height);

				// Applies the sizes now; the focus mode chosen below is applied by the second
				// setParameters call further down.
				camera.setParameters(params);

				// Continuous-video focus is preferred because it drives the move callback that
				// gates frames; plain auto focus is the fallback.
				List<String> supportedFocusModes = camera.getParameters().getSupportedFocusModes();
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
					boolean focusSet = false;
					for (int i = 0; i < supportedFocusModes.size(); i++) {
						String item = supportedFocusModes.get(i);
						if (item.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
							params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
							focusSet = true;
							break;
						}
					}
					if (!focusSet) {
						// Only continuous focus reports lens moves, so frames are allowed through now.
						focusReady = true;
						for (int i = 0; i < supportedFocusModes.size(); i++) {
							String item = supportedFocusModes.get(i);
							if (item.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
								params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
								break;
							}
						}
					}
				} else {
					// Without autofocus hardware there is nothing to wait for, so frames pass
					// immediately.
					focusReady = true;
				}

				// Any exception from registering the move callback is swallowed, leaving
				// focusReady as set above.
				try {
					camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
						@Override
						public void onAutoFocusMoving(boolean start, Camera camera) {
							focusReady = !start;
						}
					});
				} catch (Exception e) {
				}

				DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				int screenWidth = displayMetrics.widthPixels;
				// Surface height is screen width times the preview ratio, e.g. a 1080-pixel-wide
				// screen and a 1920x1080 preview give a 1080x1920 surface for the rotated preview.
				surfaceView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, (int) (screenWidth * previewAspectRatio)));

				// The HUD overlay gets the same size as the surface so its drawing lines up with
				// the preview.
				hudView.setLayoutParams(surfaceView.getLayoutParams());

				camera.setParameters(params);

				// If the preview cannot start the camera is released and nulled, so the early
				// returns in the surface callbacks take over.
				try {
					camera.startPreview();
				} catch (Exception e) {
					camera.release();
					camera = null;
				}

				captureReady = true;
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// Attaches the preview to the surface and turns the torch on by default, syncing
				// the flash button's look with that state.
				try {
					if (camera != null) {
						camera.setPreviewDisplay(surfaceHolder);
						setFlash(true);
						flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_rounded_shape_clicked));
						flashImage.setImageResource(R.drawable.ic_action_flash_on);
						flashOn = true;
					}
				} catch (Exception e) {
					Log.e("CameraApp", "Error setting up preview display", e);
				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				if (camera == null)
					return;

				camera.stopPreview();
			}
		};
		surfaceHolder.addCallback(surfaceCallback);

		// First tap only arms auto-detection; a tap while armed asks for a manual capture.
		takePictureButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (autoDetectEnabled) {
					captureRequested = true;
					takePicture();
				} else {
					autoDetectEnabled = true;
				}
			}
		});

		// Toggles the torch and swaps the button background and icon to match.
		flashButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!flashOn) {
					flashOn = true;
					flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_rounded_shape_clicked));
					flashImage.setImageResource(R.drawable.ic_action_flash_on);
					setFlash(flashOn);
				} else {
					flashOn = false;
					flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_rounded_shape));
					flashImage.setImageResource(R.drawable.ic_action_flash_off);
					setFlash(flashOn);
				}
			}
		});

		// Result comes back to onActivityResult with request code 106.
		mediaPickerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				startActivityForResult(intent, 106);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the scan thread so it does not outlive the activity.
		scanThread.quit();
		Log.i("CameraApp", "Background thread destroyed");
		if (shutterPlayer != null)
			shutterPlayer.release();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The preview callback is cleared before release so no frame is delivered to a released
		// camera; onResume reopens it through checkCameraPermission.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// On grant the activity restarts itself so the camera opens through the normal
			// onResume path; on denial it closes.
			case 203: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					finish();
					startActivity(new Intent(this, ScannerActivity.class));
				} else {
					Toast.makeText(ScannerActivity.this, getString(R.string.permission_camera_denied), Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the camera is reopened after each onPause release.
		checkCameraPermission();
	}

	@Override
	public void onStart() {
		super.onStart();
		showCaptureControls();
		IntentFilter filter = new IntentFilter("com.cyvetix.pdftotext.ACTION_SHOW_NOTIFICATION");
		filter.setPriority(1);
		// Registered here and unregistered in onStop, so the receiver lives only while the
		// activity is visible; senders must hold the named permission.
		ScannerActivity.this.registerReceiver(notificationReceiver, filter,"com.cyvetix.pdftotext.PRIVATE", null, RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onStop() {
		super.onStop();
		this.unregisterReceiver(notificationReceiver);
	}

	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Sets the ordered broadcast's result code to RESULT_CANCELED, which receivers later
			// in the order see.
			setResultCode(Activity.RESULT_CANCELED);
		}
	};

	private void checkCameraPermission() {
		// Without permission an explanatory dialog is shown first; the system request happens only
		// after the user taps its button.
		if (ContextCompat.checkSelfPermission(ScannerActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			View cameraDialogView = LayoutInflater.from(ScannerActivity.this).inflate(R.layout.camera_dialog_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(ScannerActivity.this, R.style.AppCompatAlertDialogStyle);
			builder.setView(cameraDialogView);

			builder.setPositiveButton(getString(R.string.ok_i_understand), null);

			final AlertDialog dialog = builder.create();

			// The dialog cannot be dismissed any other way, so the button is the only path
			// forward.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

			// The click listener is attached after show() because AlertDialog creates its buttons
			// only when shown.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityCompat.requestPermissions(ScannerActivity.this, new String[]{Manifest.permission.CAMERA}, 203);
					dialog.dismiss();
				}
			});
		} else {
			openCamera();
		}
	}

	/**
	 * Mirror of showProcessingState: hides the processing overlay and restores the camera, flash
	 * and gallery controls.
	 */
	private void showCaptureControls() {
		processingLayout.setVisibility(View.GONE);
		overlayFrame.setVisibility(View.GONE);
		flashFrame.setVisibility(View.VISIBLE);
		mediaFrame.setVisibility(View.VISIBLE);
		cameraFrame.setVisibility(View.VISIBLE);
	}

	/// SHUTTER SOUND ###################################################################

	private void playShutterSound() {
		AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Plays nothing when the notification stream is muted; MediaPlayer.create returns null if
		// the file cannot be opened, hence the second check.
		if (manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
			if (shutterPlayer == null)
				shutterPlayer = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
			if (shutterPlayer != null)
				shutterPlayer.start();
		}
	}

	private void showProcessingState() {
		processingLayout.setVisibility(View.VISIBLE);
		overlayFrame.setVisibility(View.VISIBLE);
		flashFrame.setVisibility(View.GONE);
		mediaFrame.setVisibility(View.GONE);
		cameraFrame.setVisibility(View.GONE);
		// Leaving the capture screen also turns the torch off.
		setFlash(false);
	}

	// Take picture button
	public boolean takePicture() {
		// Returns false and does nothing until surfaceChanged or the previous onPictureTaken has
		// set captureReady.
		if (captureReady) {
			// Can be reached from the scan thread through onCaptureRequested, so view changes are
			// posted to the main thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideDetectingLayout();
					showProcessingState();
				}
			});
			// Cleared before takePicture so a repeated tap or request cannot start a second shot.
			captureReady = false;

			try {
				autoDetectEnabled = false;
				// The third argument is the JPEG callback, so pictureCallback receives encoded
				// bytes.
				camera.takePicture(null, null, pictureCallback);
			} catch (RuntimeException e) {
				Toast.makeText(ScannerActivity.this, getString(R.string.try_again), Toast.LENGTH_LONG).show();
			}

			// Reports true whenever a capture was attempted, even if takePicture threw.
			return true;
		}
		return false;
	}

	/**
	 * Used by openCamera when the surfaceView field is null; attaches the kept surfaceCallback so
	 * the camera setup runs on the new holder.
	 */
	public void rebindSurfaceView() {
		surfaceView = findViewById(R.id.surfaceView);

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(surfaceCallback);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		surfaceView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFrameDone() {
		// Clearing the flag lets the next preview frame that passes the focus check be sent.
		frameBusy = false;
		refreshHud();
	}

	@Override
	public void onCaptureRequested() {
		takePicture();
	}

	// Open and setup camera
	public void openCamera() {
		// Skipped once after a gallery pick so the camera stays closed while that image is
		// processed.
		if (!filePickerPending) {
			if (surfaceView == null)
				rebindSurfaceView();

			try {
				autoDetectEnabled = false;
				// Any RuntimeException while opening or configuring the camera closes the
				// activity.
				camera = Camera.open();

				camera.setPreviewCallback(new Camera.PreviewCallback() {
					@Override
					public void onPreviewFrame(byte[] data, Camera camera) {
						Parameters params = camera.getParameters();
						Size previewSize = params.getPreviewSize();

						// Once a capture is requested, frames keep hiding the detecting layout and
						// are no longer sent for scanning.
						if (captureRequested) {
							hideDetectingLayout();
						}

						// Process a frame only when focused and the scan thread is idle
						if (focusReady && !frameBusy && !captureRequested) {
							frameBusy = true;

							// NV21 holds a full-size luma plane plus a half-size chroma plane, so
							// the buffer is width columns by 1.5 times height rows: a 1920x1080
							// preview gives 1920 by 1620 bytes.
							Mat previewNv21 = new Mat(new org.opencv.core.Size(previewSize.width, previewSize.height * 1.5), CvType.CV_8UC1);
							previewNv21.put(0, 0, data);

							Mat previewRgb = new Mat(new org.opencv.core.Size(previewSize.width, previewSize.height), CvType.CV_8UC4);
							Imgproc.cvtColor(previewNv21, previewRgb, Imgproc.COLOR_YUV2RGBA_NV21, 4);
							// The NV21 Mat is released at once; the RGBA Mat is handed over with
							// the request.
							previewNv21.release();

							// Code 1 marks a preview frame; frameBusy stays true until
							// onFrameDone.
							scanThread.sendRequest(1, new ScanRequest(previewRgb, !autoDetectEnabled, true, true));
						}
					}
				});

				// Camera id 0 matches the camera opened by Camera.open.
				setCameraOrientation(this, 0, camera);
			} catch (RuntimeException e) {
				finish();
			}
		} else {
			showProcessingState();
			filePickerPending = false;
		}
	}

	public void refreshHud() {		
		// Invalidation must happen on the main thread, while this is called from listener
		// callbacks.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hudView.invalidate();
			}
		});
	}

	/**
	 * Finds largest available preview size
	 */
	private Size pickPreviewSize(List<Size> sizes, int width, int height) {
		// Keeps the first of equal-area sizes; an empty list throws here.
		Size selectedSize = sizes.get(0);
		int sizeArea = selectedSize.width * selectedSize.height;

		for (Size size : sizes) {
			int area = size.width * size.height;
			if (area > sizeArea) {
				selectedSize = size;
				sizeArea = area;
			}
		}

		return selectedSize;
	}

	/**
	 * Finds largest available picture size with the preview aspect ratio
	 */
	private Size pickPictureSize(List<Size> sizes, int width, int height) {
		// Only sizes whose float ratio equals previewAspectRatio exactly compete, e.g. a 1920x1080
		// preview accepts 4032x2268. If none match, the first listed size is returned.
		Size selectedSize = sizes.get(0);
		int sizeArea = selectedSize.width * selectedSize.height;

		// Handle first element if has correct aspect ratio
		if ((float) selectedSize.width / selectedSize.height == previewAspectRatio)
			sizeArea = selectedSize.width * selectedSize.height;
		else
			sizeArea = 0;

		for (Size size : sizes) {
			if ((float) size.width / size.height == previewAspectRatio) {
				int area = size.width * size.height;
				if (area > sizeArea) {
					selectedSize = size;
					sizeArea = area;
				}
			}
		}

		return selectedSize;
	}

	@Override
	public void hideDetectingLayout() {
		// Posted to the main thread because listener callbacks may arrive from other threads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				detectingLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Sets camera display orientation
	 * 
	 */
	public static void setCameraOrientation(Activity activity, int cameraId, Camera camera) {
		// Derives the display rotation from the sensor mounting angle and the screen rotation.
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);

		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0: degrees = 0; break;
		case Surface.ROTATION_90: degrees = 90; break;
		case Surface.ROTATION_180: degrees = 180; break;
		case Surface.ROTATION_270: degrees = 270; break;
		}

		int result;
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front camera, sensor 270 and rotation 0: 270 then (360 - 270) % 360 = 90, undoing
			// the mirror.
			result = (cameraInfo.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else {
			// Back camera, sensor 90 and rotation 0: (90 - 0 + 360) % 360 = 90.
			result = (cameraInfo.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}

	// Scan ready. Save it in background
	@Override
	public void onScanReady(final ScanFrame frame) {
		// AsyncTask must be executed from the main thread, so the start is posted there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new SaveScanTask().execute(frame);
			}
		});
	}

	@Override
	public void showDetectingLayout() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				detectingLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Resets capture state, writes the frame to disk on a worker thread, then opens the crop
	 * screen on the saved file.
	 */
	public class SaveScanTask extends AsyncTask<ScanFrame, Void, Void> {

		@Override
		protected void onPreExecute() {
			captureRequested = false;
			autoDetectEnabled = false;
			showProcessingState();
		}

		@Override
		protected Void doInBackground(ScanFrame... params) {
			ScanFrame frame = params[0];
			saveScan(frame);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// The crop result returns to onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
			CropImage.activity(Uri.fromFile(new File(scanFilePath)))
					.setGuidelines(CropImageView.Guidelines.OFF)
					.setAllowRotation(true)
					.setAllowCounterRotation(true)
					.setAllowFlipping(false)
					.setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
					.setOutputCompressQuality(90)
					.setInitialCropWindowPaddingRatio(0.05f)
					.setBorderLineColor(ContextCompat.getColor(ScannerActivity.this, R.color.gray_border))
					.setBorderCornerColor(ContextCompat.getColor(ScannerActivity.this, R.color.gray_border))
					.setGuidelinesColor(ContextCompat.getColor(ScannerActivity.this, R.color.gray_border))
					.start(ScannerActivity.this);
		}

		public void saveScan(ScanFrame frame) {
			// Falls back to the unprocessed image when the frame has no processed version.
			Mat finalImage = frame.processed;

			if (finalImage == null) {
				finalImage = frame.original;
			}

			Intent intent = getIntent();

			String filepath = null;
			boolean fromScanner = false;

			Uri scanFileUri = null;

			// With no action the intent is switched to ACTION_IMAGE_CAPTURE and saveScan runs
			// again, so that branch always runs.
			if (intent.getAction() != null) {
				if (intent.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
					scanDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name));
					if (!scanDirectory.exists()) {
						scanDirectory.mkdir();
					}

					fromScanner = true;
					// scanFilePath keeps the final path; the image is first written to a cache
					// temp file and later copied to scanFileUri.
					filepath = Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name) + "/Scan-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".jpg";
					scanFilePath = filepath;
					scanFileUri = Uri.fromFile(new File(filepath));
					try {
						filepath = File.createTempFile("onsFile", ".jpg", getCacheDir()).getPath();
					} catch (IOException e) {
						Crashlytics.logException(e);
						// Returns without writing anything; onPostExecute still runs afterwards.
						return;
					}
				} else {
					scanDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/PDF to Text");
					if (!scanDirectory.exists()) {
						scanDirectory.mkdir();
					}

					filepath = Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name) + "/Scan-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".jpg";
				}

				// Rotate the image by 90 degrees: transpose, then flip around the vertical axis
				Mat rotatedImage = new Mat((int) finalImage.size().width, (int) finalImage.size().height, CvType.CV_8UC4);
				Core.flip(finalImage.t(), rotatedImage, 1);
				Imgcodecs.imwrite(filepath, rotatedImage);
				rotatedImage.release();
				// The frame's Mats are released once written; the frame must not be used after
				// this.
				frame.release();

				try {
					// EXIF tags are written into the saved JPEG; a failure is only logged and the
					// image stays.
					ExifInterface exif = new ExifInterface(filepath);
					exif.setAttribute(ExifInterface.TAG_USER_COMMENT, "Generated using " + getString(R.string.app_name));
					String dateTime = exifDateFormat.format(new Date(System.currentTimeMillis()));
					exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
					exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, dateTime);
					exif.setAttribute(ExifInterface.TAG_SOFTWARE, getString(R.string.app_name));
					exif.saveAttributes();
				} catch (IOException e) {
					Crashlytics.logException(e);
				}

				if (fromScanner) {
					FileInputStream inStream = null;
					OutputStream out = null;
					try {
						inStream = new FileInputStream(filepath);
						out = getContentResolver().openOutputStream(scanFileUri);
						byte[] buf = new byte[1024];
						int len;
						// Copies in 1 KB chunks until read returns no more bytes.
						while ((len = inStream.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
					} catch (FileNotFoundException e) {
						Crashlytics.logException(e);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(ScannerActivity.this, getResources().getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
								finish();
							}
						});
					} catch (IOException e) {
						Crashlytics.logException(e);
						finish();
					} finally {
						try {
							inStream.close();
							out.close();
						} catch (Exception e) {
							finish();
							Crashlytics.logException(e);
						}
					}
				}

				// The temp copy is removed and the capture intent is returned as the result.
				if (fromScanner) {
					new File(filepath).delete();
					setResult(RESULT_OK, intent);
				}
			} else {
				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				saveScan(frame);
			}
		}
	}

	// Set camera flash on/off
	public boolean setFlash(boolean flashState) {
		// Returns the state actually applied: false when the device has no flash, no camera is
		// open or the parameters are rejected.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && camera != null) {
			try {
				Parameters params = camera.getParameters();
				if (flashState)
					params.setFlashMode(Parameters.FLASH_MODE_TORCH);
				else
					params.setFlashMode(Parameters.FLASH_MODE_OFF);
				camera.setParameters(params);
				return flashState;
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}
		return false;
	}

	// Returns the display name of the given content, or the last path segment when it cannot be queried
	public String resolveFileName(Uri uri) {
		// Reads DISPLAY_NAME from the content resolver; if the query yields no cursor, the last
		// URI segment is used with "%20" turned into spaces, e.g. ".../My%20Scan.jpg" gives "My
		// Scan.jpg". A null URI gives null.
		String fileName = null;
		if (uri != null) {
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(uri, null, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} catch (Throwable e) {
				// On a failure after the cursor opened, whatever name was read so far is returned,
				// possibly null.
				if (cursor != null) {
					cursor.close();
					return fileName;
				}
				return uri.toString().substring(uri.toString().lastIndexOf('/') + 1).replaceAll("%20", " ");
			}
			if (cursor != null) {
				cursor.close();
			} else {
				fileName = uri.toString().substring(uri.toString().lastIndexOf('/') + 1).replaceAll("%20", " ");
			}
			return fileName;
		}
		return fileName;
	}

	// Called when the image has been taken
	private PictureCallback pictureCallback = new PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Runs after takePicture; the shutter sound plays only once the picture exists.
			playShutterSound();
			Parameters params = camera.getParameters();
			Size pictureSize = params.getPictureSize();

			// The encoded bytes are wrapped as-is in a single-channel Mat sized to the picture
			// dimensions.
			Mat picture = new Mat(new org.opencv.core.Size(pictureSize.width, pictureSize.height), CvType.CV_8UC1);
			picture.put(0, 0, data);

			// Code 2 marks a full picture, unlike the code 1 preview frames.
			scanThread.sendRequest(2, new ScanRequest(picture, false, true, true));

			// Re-arms takePicture for the next shot.
			captureReady = true;
		}
	};

	/**
	 * Gallery path: decodes the picked image, re-encodes it as JPEG at quality 80 and sends it
	 * with code 2, just as a camera picture is sent.
	 */
	public class GalleryImageLoader extends
	AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			showProcessingState();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				try {
					Bitmap picture = MediaStore.Images.Media.getBitmap(getContentResolver(), pickedFileUri);
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					picture.compress(Bitmap.CompressFormat.JPEG, 80, bytes);

					// Kept in a field and also wrapped as-is in a single-channel Mat sized to the
					// bitmap.
					capturedJpeg = bytes.toByteArray();
					Mat encodedPicture = new Mat(new org.opencv.core.Size(picture.getWidth(), picture.getHeight()), CvType.CV_8UC1);
					encodedPicture.put(0, 0, capturedJpeg);

					scanThread.sendRequest(2, new ScanRequest(encodedPicture, false, true, true));
				} catch (Exception e) {
					// Toasts need the main thread
					runOnUiThread(() -> {
						Toast.makeText(ScannerActivity.this, getResources().getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
						finish();
					});
					Crashlytics.logException(e);
				}
			} catch (Throwable ignore) {}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}
	}

}
