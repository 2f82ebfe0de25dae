// Stand-in for Android Image Cropper's CropImage (com.theartofdev.edmodo:android-image-cropper, not on
// Maven Central): builds the request for CropImageActivity and reads its result back.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class CropImage {
	// Not 203: ScannerActivity and MainActivity already use 203 for permission and purchase requests.
	public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 2030;
	public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

	static final String EXTRA_OPTIONS = "crop_options";
	static final String EXTRA_RESULT = "crop_result";

	private CropImage() {
	}

	public static ActivityBuilder activity(Uri uri) {
		return new ActivityBuilder(uri);
	}

	public static ActivityResult getActivityResult(Intent data) {
		return data == null ? null : (ActivityResult) data.getParcelableExtra(EXTRA_RESULT);
	}

	public static final class ActivityBuilder {
		private final Uri source;
		private final Bundle options = new Bundle();

		ActivityBuilder(Uri source) {
			this.source = source;
		}

		public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
			options.putSerializable("guidelines", guidelines);
			return this;
		}

		public ActivityBuilder setAllowRotation(boolean allow) {
			options.putBoolean("allow_rotation", allow);
			return this;
		}

		public ActivityBuilder setAllowCounterRotation(boolean allow) {
			options.putBoolean("allow_counter_rotation", allow);
			return this;
		}

		public ActivityBuilder setAllowFlipping(boolean allow) {
			options.putBoolean("allow_flipping", allow);
			return this;
		}

		public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
			options.putSerializable("format", format);
			return this;
		}

		public ActivityBuilder setOutputCompressQuality(int quality) {
			options.putInt("quality", quality);
			return this;
		}

		/**
		 * Any ratio is stored as given; the library rejects a ratio below 0 or of 0.5 and above
		 * when the request is started.
		 */
		public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
			options.putFloat("padding", ratio);
			return this;
		}

		public ActivityBuilder setBorderLineColor(int color) {
			options.putInt("border_color", color);
			return this;
		}

		public ActivityBuilder setBorderCornerColor(int color) {
			options.putInt("corner_color", color);
			return this;
		}

		public ActivityBuilder setGuidelinesColor(int color) {
			options.putInt("guidelines_color", color);
			return this;
		}

		public void start(Activity activity) {
			Intent intent = new Intent(activity, CropImageActivity.class).setData(source).putExtra(EXTRA_OPTIONS, options);
			activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}

	/** The crop screen's result: the cropped file's Uri, or the error that stopped the crop. */
	public static final class ActivityResult extends CropImageView.CropResult implements Parcelable {
		public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
			@Override
			public ActivityResult createFromParcel(Parcel in) {
				return new ActivityResult(in.readParcelable(Uri.class.getClassLoader()), (Exception) in.readSerializable());
			}

			@Override
			public ActivityResult[] newArray(int size) {
				return new ActivityResult[size];
			}
		};

		ActivityResult(Uri uri, Exception error) {
			super(uri, error);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Only the output Uri and the error cross the Parcel; the library's result also
			// carries the original Uri, crop points, crop rectangle, rotation and sample size.
			dest.writeParcelable(getUri(), flags);
			dest.writeSerializable(getError());
		}

		@Override
		public int describeContents() {
			return 0;
		}
	}
}
