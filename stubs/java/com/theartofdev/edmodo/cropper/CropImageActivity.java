// Stand-in for Android Image Cropper's CropImageActivity (not on Maven Central): shows the image from the
// Intent's data Uri and crops it to the crop window: the image inset by the padding ratio, or exactly the
// android.graphics.Rect passed as extra "crop_rect". The crop is written to the cache dir and returned
// as CropImage.ActivityResult (RESULT_OK), or the error with CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
	/**
	 * The library has no such extra; it takes a starting window through
	 * ActivityBuilder.setInitialCropWindowRectangle.
	 */
	public static final String EXTRA_CROP_RECT = "crop_rect";

	private Bundle options;
	private Bitmap bitmap;
	private CropImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extra = getIntent().getBundleExtra(CropImage.EXTRA_OPTIONS);
		options = extra != null ? extra : new Bundle();
		try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
			// The image is decoded at full size, while the library samples large images down to
			// fit memory.
			bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				throw new IOException("cannot decode " + getIntent().getData());
			}
		} catch (Exception e) {
			finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, null, e);
			return;
		}
		CropImageView.Guidelines guidelines = (CropImageView.Guidelines) options.getSerializable("guidelines");
		imageView = new CropImageView(this, guidelines != null ? guidelines : CropImageView.Guidelines.ON_TOUCH,
				options.getInt("border_color", Color.WHITE), options.getInt("corner_color", Color.WHITE),
				options.getInt("guidelines_color", Color.LTGRAY));
		LinearLayout buttons = new LinearLayout(this);
		if (options.getBoolean("allow_rotation", true)) {
			addButton(buttons, "Rotate", () -> transform(90, 1));
		}
		if (options.getBoolean("allow_counter_rotation", false)) {
			addButton(buttons, "Rotate left", () -> transform(-90, 1));
		}
		if (options.getBoolean("allow_flipping", true)) {
			addButton(buttons, "Flip", () -> transform(0, -1));
		}
		addButton(buttons, "Crop", this::crop);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		root.addView(buttons);
		setContentView(root);
		showBitmap(getIntent().getParcelableExtra(EXTRA_CROP_RECT));
	}

	private void addButton(LinearLayout bar, String label, Runnable action) {
		Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(v -> action.run());
		bar.addView(button);
	}

	/** Shows the bitmap with the requested crop window (kept inside the image), or the padded default. */
	private void showBitmap(Rect requested) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int padX = (int) (w * options.getFloat("padding", 0.1f)), padY = (int) (h * options.getFloat("padding", 0.1f));
		Rect window = requested != null ? new Rect(requested) : new Rect(padX, padY, w - padX, h - padY);
		if (window.isEmpty() || !window.intersect(0, 0, w, h)) {
			window.set(0, 0, w, h);
		}
		imageView.cropRect.set(window);
		imageView.setImageBitmap(bitmap);
	}

	private void transform(float degrees, float scaleX) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		matrix.postScale(scaleX, 1);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// A rotate or flip resets the window to the padded default and drops any crop_rect,
		// whereas the library turns the crop window along with the image.
		showBitmap(null);
	}

	void crop() {
		try {
			Rect r = imageView.cropRect;
			Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
			Bitmap.CompressFormat format = (Bitmap.CompressFormat) options.getSerializable("format");
			if (format == null) {
				format = Bitmap.CompressFormat.JPEG;
			}
			String ext = format == Bitmap.CompressFormat.JPEG ? ".jpg" : format == Bitmap.CompressFormat.PNG ? ".png" : ".webp";
			File file = File.createTempFile("cropped", ext, getCacheDir());
			try (OutputStream out = new FileOutputStream(file)) {
				if (!cropped.compress(format, options.getInt("quality", 90), out)) {
					throw new IOException("cannot encode " + file);
				}
			}
			finishWith(RESULT_OK, Uri.fromFile(file), null);
		} catch (Exception e) {
			finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, null, e);
		}
	}

	private void finishWith(int resultCode, Uri uri, Exception error) {
		if (error != null) {
			Log.w("CropImageActivity", "crop failed", error);
		}
		setResult(resultCode, new Intent().putExtra(CropImage.EXTRA_RESULT, new CropImage.ActivityResult(uri, error)));
		finish();
	}
}
