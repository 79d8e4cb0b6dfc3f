/*
 * Shows a bitmap decoded from raw bytes, first fitted to the view and then zoomed and scrolled
 * vertically. An mScale of 0 means not yet fitted: onMeasure or onDraw then calls resetState,
 * which sets the fit scale and the width limits that onScale enforces. onScaleFinish animates back
 * to the full view width when the zoomed image is smaller than the view on both axes. setMode only
 * stores the mode, and onDraw paints nothing while it is MODE_INACTIVE.
 */
package com.solreto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

public class RawImage extends PageImage {

	private Bitmap mImage;

	private float mScale;

	/**
	 * mOffsetY is the vertical offset of the image centre from the view centre; mMinWidth and
	 * mMaxWidth bound the scaled image width in pixels.
	 */
	private int mOffsetY, mMaxWidth, mMinWidth;

	private int mMode;

	private final Rect mRect, mSrc;

	public RawImage(Context context) {
		super(context);
		mRect = new Rect();
		mSrc = new Rect();

		mMode = RawImage.MODE_INACTIVE;
		reset();
	}

	protected boolean isAvailable() {
		return mImage != null;
	}

	protected int getImageWidth() {
		return mImage.getWidth();
	}

	protected int getImageHeight() {
		return mImage.getHeight();
	}

	@Override
	public boolean onClickEvent(float x, float y) {
		return false;
	}

	@Override
	public int onMoveVertical(int dY) {
		int start = mOffsetY;
		if (isAvailable()) {
			final int screenHeight = getHeight();
			final int imageHeight = getImageHeight();
			// Half of how far the scaled image exceeds the view height; 0 or less means it fits
			// and no scrolling happens.
			final int maxSpan = Math.round(imageHeight * mScale * 0.5f
					- screenHeight * 0.5f);

			// move only when there is something to move
			if (maxSpan > 0) {
				// move vertically, clamped to the image bounds
				mOffsetY -= dY;
				mOffsetY = Math.min(mOffsetY, maxSpan);
				mOffsetY = Math.max(mOffsetY, -maxSpan);

				if (start != mOffsetY) {
					invalidate();
				}
			}
		}

		// Returns the part of dY not consumed. Example: offset -550, limit 600 and dY 100 give
		// -650, clamped to -600, so 50 was used and 50 is returned.
		return dY - (start - mOffsetY);
	}

	@Override
	public boolean onScale(float range) {
		// Before the image is set, or when it failed to decode, there is nothing to scale.
		if (!isAvailable()) {
			return false;
		}
		final float scale = mScale * range;
		final int w = getImageWidth();
		boolean changed;
		// The zoom is accepted only if the scaled width stays strictly inside the limits, and the
		// offset scales by the same factor so the same spot stays centred.
		if (w * scale > mMinWidth && w * scale < mMaxWidth) {
			mScale = scale;
			mOffsetY = Math.round(mOffsetY * range);
			changed = true;
		} else {
			changed = false;
		}
		return changed;
	}

	@Override
	public void onScaleFinish() {
		final int width = getMeasuredWidth(), height = getMeasuredHeight();
		if (mImage != null && mImage.getWidth() * mScale < width
				&& mImage.getHeight() * mScale < height) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Five steps of 20 ms move the scale to fit the view width and shrink the
						// offset to zero on the last step.
						float delta = width * 1f / mImage.getWidth() - mScale, steps = 5;
						for (int i = 0; i < steps; i++) {
							mScale += delta / steps;
							mOffsetY *= (steps - i - 1) * 1f / steps;
							postInvalidate();
							Thread.sleep(20);
						}
					} catch (InterruptedException e) {
					}
				}
			}).start();
		}
	}

	@Override
	public void reset() {
		mScale = 0f;
		mOffsetY = 0;
	}

	@Override
	public void setMode(int mode) {
		mMode = mode;
	}

	/**
	 * If decoding fails nothing is drawn. mScale is not reset here, so a zoom set for an earlier
	 * image carries over until reset() is called.
	 */
	public void setRawData(byte[] data) {
		mImage = BitmapFactory.decodeByteArray(data, 0, data.length);
		postInvalidate();
	}

	private void resetState(int parentWidth, int parentHeight, int imageWidth,
			int imageHeight) {
		// Example: view 1000x1600 and image 500x1000 give scale min(2, 1.6) = 1.6, a minimum width
		// of 600 and a maximum of 2500.
		mScale = Math.min(parentWidth * 1f / imageWidth, parentHeight * 1f
				/ imageHeight);
		mMinWidth = Math.round(parentWidth * 0.6f);
		mMaxWidth = Math.round(parentWidth * 2.5f);
	}

	@Override
	public void onMeasure(int width, int height) {
		if (isAvailable()) {
			int imageWidth = getImageWidth();
			if (mScale == 0f) {
				int imageHeight = getImageHeight();
				resetState(width, height, imageWidth, imageHeight);
			}
			// The measured width grows to the scaled image width, so a zoomed image can be wider
			// than the offered width.
			width = Math.max(Math.round(imageWidth * mScale), width);
		}

		setMeasuredDimension(width, height);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!isAvailable()) {
			return;
		}

		if (mMode != MODE_INACTIVE) {
			synchronized (mImage) {
				int parentWidth = getWidth(), parentHeight = getHeight();
				int imageWidth = getImageWidth(), imageHeight = getImageHeight();
				if (mScale == 0f) {
					resetState(parentWidth, parentHeight, imageWidth,
							imageHeight);
				}

				// x centres the image horizontally; y centres it vertically and then shifts it by
				// mOffsetY.
				int x = Math.round(parentWidth * 0.5f - mScale * imageWidth
						* 0.5f), y = Math.round(parentHeight * 0.5f + mOffsetY
						- mScale * imageHeight * 0.5f), w = Math.round(mScale
						* mImage.getWidth()), h = Math.round(mScale
						* mImage.getHeight());

				mRect.left = x;
				mRect.top = y;
				mRect.right = x + w;
				mRect.bottom = y + h;

				mSrc.left = 0;
				mSrc.top = 0;
				mSrc.right = mImage.getWidth();
				mSrc.bottom = mImage.getHeight();

				// Each edge outside the view is trimmed from both rectangles, using mScale to
				// convert view pixels to bitmap pixels.
				if (mRect.left < 0) {
					mSrc.left -= Math.round(mRect.left / mScale);
					mRect.left = 0;
				}

				if (mRect.top < 0) {
					mSrc.top -= Math.round(mRect.top / mScale);
					mRect.top = 0;
				}

				if (mRect.right > getWidth()) {
					mSrc.right -= Math
							.round((mRect.right - getWidth()) / mScale);
					mRect.right = getWidth();
				}

				if (mRect.bottom > getHeight()) {
					mSrc.bottom -= Math.round((mRect.bottom - getHeight())
							/ mScale);
					mRect.bottom = getHeight();
				}

				canvas.drawBitmap(mImage, mSrc, mRect, FLAG_PAINT);
			}
		}
	}

}
