package com.lanbelia.taojianghu.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Zoomable ImageView. The picture is drawn through two matrices: the base matrix rotates it and
 * fits it, centred, in the view (scale 1), and the supp matrix holds the user's zoom and pan on
 * top. getScale() is the zoom of the supp matrix, kept between 1 and mMaxZoom.
 */
public class ImageViewTouchBase extends ImageView {

	/**
	 * Frees a bitmap that is no longer shown (ViewImageActivity.BitmapCache).
	 */
	public interface Recycler {
		public void recycle(Bitmap b);
	}

	private static final float SCALE_RATE = 1.25F;

	/**
	 * The double tap of ViewImageActivity zooms to 3, so this must be at least that.
	 */
	public float mMaxZoom = 4F;

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];
	private int mRotation;

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	/**
	 * A picture set directly (ViewImageActivity's cached one) is shown unrotated at scale 1.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		// ImageView's constructor may call this before the matrices exist.
		if (mSuppMatrix == null) {
			super.setImageDrawable(drawable);
			return;
		}
		setImage(drawable, 0, true);
	}

	/**
	 * Shows the bitmap with its rotation, fitted to the view. With resetSupp false the current
	 * zoom and pan are kept.
	 */
	public void setImageRotateBitmapResetBase(RotateBitmap bitmap, boolean resetSupp) {
		setImage(new BitmapDrawable(getResources(), bitmap.getBitmap()), bitmap.getRotation(),
				resetSupp);
	}

	/**
	 * Drops the picture.
	 */
	public void clear() {
		setImage(null, 0, true);
	}

	private void setImage(Drawable drawable, int rotation, boolean resetSupp) {
		super.setImageDrawable(drawable);
		mRotation = rotation;
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		// Before the first layout (ViewImageActivity keeps the container hidden until the picture
		// arrives) the view has no size; onLayout fits the picture then.
		if (getWidth() > 0) {
			fit();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		fit();
	}

	/**
	 * Rotates the picture about its centre, then scales the rotated picture to fit the view and
	 * centres it.
	 */
	private void fit() {
		Drawable drawable = getDrawable();
		mBaseMatrix.reset();
		if (drawable != null && drawable.getIntrinsicWidth() > 0
				&& drawable.getIntrinsicHeight() > 0) {
			float w = drawable.getIntrinsicWidth();
			float h = drawable.getIntrinsicHeight();
			mBaseMatrix.setRotate(mRotation, w / 2F, h / 2F);
			RectF rotated = new RectF(0, 0, w, h);
			mBaseMatrix.mapRect(rotated);
			Matrix fit = new Matrix();
			fit.setRectToRect(rotated, new RectF(0, 0, getWidth(), getHeight()),
					Matrix.ScaleToFit.CENTER);
			mBaseMatrix.postConcat(fit);
		}
		center(true, true);
	}

	private Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	public void zoomIn() {
		zoomTo(getScale() * SCALE_RATE);
	}

	public void zoomOut() {
		zoomTo(getScale() / SCALE_RATE);
	}

	/**
	 * Zooms about the view's centre.
	 */
	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2F, getHeight() / 2F);
	}

	/**
	 * Brings the point (x, y) of the view to its centre and zooms there.
	 */
	public void zoomToPoint(float scale, float x, float y) {
		float cx = getWidth() / 2F;
		float cy = getHeight() / 2F;
		postTranslate(cx - x, cy - y);
		zoomTo(scale, cx, cy);
	}

	private void zoomTo(float scale, float cx, float cy) {
		if (getDrawable() == null) {
			return;
		}
		scale = Math.max(1F, Math.min(scale, mMaxZoom));
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, cx, cy);
		center(true, true);
	}

	public void postTranslate(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Along each asked axis, centres the picture when it is smaller than the view, and otherwise
	 * moves it so that no gap shows at either edge.
	 */
	public void center(boolean horizontal, boolean vertical) {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			setImageMatrix(getImageViewMatrix());
			return;
		}
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		getImageViewMatrix().mapRect(rect);

		float deltaX = 0;
		float deltaY = 0;
		if (horizontal) {
			deltaX = centerDelta(rect.left, rect.right, getWidth());
		}
		if (vertical) {
			deltaY = centerDelta(rect.top, rect.bottom, getHeight());
		}
		postTranslate(deltaX, deltaY);
	}

	private static float centerDelta(float start, float end, int size) {
		if (end - start < size) {
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}
}
