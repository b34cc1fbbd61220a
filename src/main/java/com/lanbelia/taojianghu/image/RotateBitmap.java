package com.lanbelia.taojianghu.image;

import android.graphics.Bitmap;

/**
 * A bitmap with the rotation, in degrees clockwise, at which it is shown.
 */
public class RotateBitmap {
	private Bitmap mBitmap;
	private final int mRotation;

	public RotateBitmap(Bitmap bitmap, int rotation) {
		mBitmap = bitmap;
		mRotation = rotation % 360;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public int getRotation() {
		return mRotation;
	}

	/**
	 * Frees the pixels; the bitmap must no longer be on screen.
	 */
	public void recycle() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
