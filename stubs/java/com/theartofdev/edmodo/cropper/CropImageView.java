// Stand-in for Android Image Cropper's CropImageView (not on Maven Central): shows the image with the
// crop window's border, corners and guidelines drawn over it.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {
	public enum Guidelines { OFF, ON, ON_TOUCH }

	/** The crop window in the bitmap's pixels. */
	final Rect cropRect = new Rect();
	private final Guidelines guidelines;
	private final Paint borderPaint = new Paint(), cornerPaint = new Paint(), guidelinesPaint = new Paint();
	private boolean touched;

	CropImageView(Context context, Guidelines guidelines, int borderColor, int cornerColor, int guidelinesColor) {
		super(context);
		this.guidelines = guidelines;
		float density = context.getResources().getDisplayMetrics().density;
		setUp(borderPaint, borderColor, 2 * density);
		setUp(cornerPaint, cornerColor, 4 * density);
		setUp(guidelinesPaint, guidelinesColor, density);
		setScaleType(ScaleType.FIT_CENTER);
	}

	private static void setUp(Paint paint, int color, float width) {
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
	}

	/**
	 * Touch only shows or hides the guidelines in ON_TOUCH mode; unlike the library's view, the
	 * crop window cannot be dragged or resized.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		touched = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getDrawable() == null || cropRect.isEmpty()) {
			return;
		}
		RectF r = new RectF(cropRect);
		getImageMatrix().mapRect(r);
		r.offset(getPaddingLeft(), getPaddingTop());
		canvas.drawRect(r, borderPaint);
		if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touched)) {
			for (int i = 1; i < 3; i++) {
				float x = r.left + r.width() * i / 3, y = r.top + r.height() * i / 3;
				canvas.drawLine(x, r.top, x, r.bottom, guidelinesPaint);
				canvas.drawLine(r.left, y, r.right, y, guidelinesPaint);
			}
		}
		float corner = Math.min(r.width(), r.height()) / 8;
		for (float x : new float[]{r.left, r.right}) {
			for (float y : new float[]{r.top, r.bottom}) {
				canvas.drawLine(x, y, x == r.left ? x + corner : x - corner, y, cornerPaint);
				canvas.drawLine(x, y, x, y == r.top ? y + corner : y - corner, cornerPaint);
			}
		}
	}

	/**
	 * Holds only the Uri and the error; the library's result also offers isSuccessful, the
	 * original Uri and the crop points.
	 */
	public static class CropResult {
		private final Uri uri;
		private final Exception error;

		CropResult(Uri uri, Exception error) {
			this.uri = uri;
			this.error = error;
		}

		public Uri getUri() {
			return uri;
		}

		public Exception getError() {
			return error;
		}
	}
}
