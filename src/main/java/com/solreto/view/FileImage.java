package com.solreto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Page that shows one bitmap decoded from a file. mScale is the scale from bitmap pixels to view
 * pixels, and 0 means it has not been fitted yet; the next onMeasure or onDraw fits it through
 * resetState.
 */
public class FileImage extends PageImage {

	private int mMinWidth;
	private int mMaxWidth;
	private final Rect mRect;
	private final Rect mSrc;
	private Bitmap mImage;
	private String mImageFile;
	private float mScale;
	private int mOffsetY;
	private int mMode;

	public FileImage(Context context, String imageFile) {
		super(context);
		mImageFile = imageFile;
		mRect = new Rect();
		mSrc = new Rect();
		mMode = MODE_INACTIVE;
		reset();
	}

	public void setImageFile(String imageFile) {
		mImageFile = imageFile;
		if (mMode != MODE_INACTIVE) {
			assignImage(BitmapFactory.decodeFile(mImageFile));
			postInvalidate();
		}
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
	public int onMoveVertical(int dist) {
		final int start = mOffsetY;
		if (isAvailable()) {
			final int mh = getHeight();
			final int th = getImageHeight();
			// Half the amount by which the scaled image is taller than the view. For example, th
			// 1000, mScale 1.5 and mh 1000 give 750 - 500 = 250, so mOffsetY stays within
			// -250..250. The offset moves only when the bound is positive.
			final int bound = Math.round(th * mScale * 0.5f - mh * 0.5f);
			if (bound > 0) {
				mOffsetY -= dist;
				mOffsetY = Math.min(mOffsetY, bound);
				mOffsetY = Math.max(mOffsetY, -bound);
				if (start != mOffsetY) {
					invalidate();
				}
			}
		}
		// Returns the part of dist the clamp did not use. For example, dist 40 with only 10 px of
		// room left returns 30.
		return dist - (start - mOffsetY);
	}

	@Override
	public boolean onScale(float factor) {
		boolean result = false;
		// Before the image is set, or when it failed to decode, there is nothing to scale.
		if (!isAvailable()) {
			return result;
		}
		final float scale = mScale * factor;
		final int width = getImageWidth();
		// Accepts a zoom only while the scaled width stays strictly between mMinWidth and
		// mMaxWidth, which resetState sets to 0.6 and 2.5 view widths.
		if (width * scale > mMinWidth &&
				width * scale < mMaxWidth) {
			mScale = scale;
			// Scales the vertical offset with the image so the same content stays near the view
			// centre.
			mOffsetY = Math.round(mOffsetY * factor);
			result = true;
		}
		return result;
	}

	@Override
	public void onScaleFinish() {
		final int width = getMeasuredWidth();
		final int height = getMeasuredHeight();
		// Runs only when the image fits inside the view both ways. It then animates back to
		// fit-width in 5 steps 20 ms apart. The offset factor drops to 0 on the last step.
		if (mImage != null && 
			mImage.getWidth() * mScale < width &&
			mImage.getHeight() * mScale < height) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						float delta = width * 1.0f / mImage.getWidth() - mScale;
						for (int i = 0; i < 5; ++i) {
							mScale += delta / 5;
							mOffsetY = (int) (mOffsetY * ((5 - i - 1) * 1.0f / 5.0f));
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
		// A zero scale makes the next measure or draw refit the image.
		mScale = 0;
		mOffsetY = 0;
	}

	@Override
	public void setMode(int mode) {
		if (mode == MODE_PREPARE) {
			reset();
			if (mImage == null) {
				try {
					if (mImageFile != null) {
						mImage = BitmapFactory.decodeFile(mImageFile);
					}
				} catch (OutOfMemoryError ex) {
					ex.printStackTrace();
				}
			} else {
			    requestLayout();
			}
			invalidate();
		}
		if (mode == MODE_ACTIVE && mImage == null && mImageFile != null) {
			mImage = BitmapFactory.decodeFile(mImageFile);
		}
		if (mode == MODE_INACTIVE) {
			reset();
			if (mImage != null) {
				// recycle frees the pixel memory at once, and the null makes isAvailable false.
				mImage.recycle();
				mImage = null;
				requestLayout();
				System.gc();
			}
		}
		mMode = mode;
	}
	
	protected void assignImage(Bitmap image) {
		if (mImage == null) {
			mImage = image;
		} else
			synchronized (mImage) {
				if (mScale != 0) {
					// A file that failed to decode leaves no image; the next one is fitted anew.
					mScale = image == null ? 0 : mImage.getWidth() * mScale / image.getWidth();
				}
				mImage.recycle();
				mImage = image;
			}
	}
	
	private void resetState(int mw, int mh, final int tw, final int th) {
		// Fit scale: the smaller of the two ratios. For example, view 1080x1920 and image
		// 1000x2000 give min(1.08, 0.96) = 0.96.
		mScale = Math.min(mw * 1.0f / tw, mh * 1.0f / (th));
		mMinWidth = Math.round(mw * 0.6f);
		mMaxWidth = Math.round(mw * 2.5f);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The arguments are used as plain pixel sizes, which is how ImageGallery passes them.
		int tw = 0;
		int mw = widthMeasureSpec;
		int mh = heightMeasureSpec;
		if (isAvailable()) {
			tw = getImageWidth();
			if (mScale == 0) {
				int h = getImageHeight();
				resetState(mw, mh, tw, h);
			}
			// Never narrower than the view. A zoomed page measures wider so the gallery can scroll
			// across it.
			mw = Math.max(Math.round(tw * mScale), mw);
		}
		setMeasuredDimension(mw, mh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isAvailable() && mMode != MODE_INACTIVE) {
			synchronized (mImage) {
				final int mw = getWidth();
				final int mh = getHeight();
				final int tw = getImageWidth();
				final int th = getImageHeight();
				if (mScale == 0) {
					resetState(mw, mh, tw, th);
				}
			    // Centres the scaled image; mOffsetY shifts it vertically.
			    mRect.left = Math.round(mw * 0.5f - tw * mScale * 0.5f);
			    mRect.top = mOffsetY + Math.round(mh * 0.5f - th * mScale * 0.5f);
		        mRect.right = Math.round(mRect.left + mImage.getWidth() * mScale);
		        mRect.bottom = Math.round(mRect.top + mImage.getHeight() * mScale);
		        mSrc.left = 0;
		        mSrc.top = 0;
		        mSrc.right = mImage.getWidth();
		        mSrc.bottom = mImage.getHeight();
                // Clips the destination to the view and trims the source by the clipped amount
                // divided by the scale, keeping the two rectangles proportional. For example, left
                // -200 at mScale 2 skips 100 source pixels.
                if (mRect.left < 0) {
        		   mSrc.left -= Math.round(mRect.left / mScale);
                   mRect.left = 0;
                }
                if (mRect.top < 0) {
        		   mSrc.top -= Math.round(mRect.top / mScale);
                   mRect.top = 0;
                }
                if (mRect.right > getWidth()) {
        		   mSrc.right -= Math.round((mRect.right - getWidth()) / mScale);
        		   mRect.right = getWidth();
                }
                if (mRect.bottom > getHeight()) {
        		   mSrc.bottom -= Math.round((mRect.bottom - getHeight()) / mScale);
         		   mRect.bottom = getHeight();
                }
	            canvas.drawBitmap(mImage, mSrc, mRect, FLAG_PAINT);
			}
		}
	}

}
