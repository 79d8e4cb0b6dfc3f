package com.solreto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.solreto.pdf.EPDFCore;

import java.io.IOException;

/**
 * Shows a page first as a preview bitmap, then as a rendered PDF page. mScale is the zoom factor,
 * with 0 meaning not yet fitted to the view. mOffsetY is the vertical offset of the image centre
 * from the view centre.
 */
public class PDFImage extends PageImage {

	private String mImageFile, mPreviewFile;

	private Bitmap mImage;
	private EPDFCore mPDFCore;

	private float mScale;

	private int mOffsetY, mMaxWidth, mMinWidth;

	private Thread mThread;
	
	private int mMode, mMaxSize;

	private final Rect mRect, mSrc;

	public PDFImage(Context context, String imagePath, String previewPath) {
		// At ARGB_8888 this many pixels take 10,485,760 bytes.
		this(context, imagePath, previewPath, 2621440);
	}
	
	public PDFImage(Context context, String imagePath, String previewPath,
			int size) {
		super(context);
		this.mImageFile = imagePath;
		this.mPreviewFile = previewPath;
		this.mMaxSize = size;

		mRect = new Rect();
		mSrc = new Rect();

		mMode = MODE_INACTIVE;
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
		if (!isAvailable() || mActions == null) {
			return false;
		}
		int parentWidth = getWidth(), parentHeight = getHeight();
		int imageWidth = getImageWidth(), imageHeight = getImageHeight();
		float startX = parentWidth * 0.5f - imageWidth * mScale * 0.5f, startY = parentHeight
				* 0.5f + mOffsetY - imageHeight * mScale * 0.5f;
		float left, top;
		for (ImageAction a : mActions) {
			Bitmap bm = a.getBitmap();
			// Action positions are fractions of the image size, with the icon centred on that
			// point. The first icon hit wins.
			left = startX + imageWidth * a.getX() * mScale - bm.getWidth() / 2;
			top = startY + imageHeight * a.getY() * mScale - bm.getHeight() / 2;
			if (left < x && x < left + bm.getWidth() && top < y
					&& y < top + bm.getHeight()) {
				a.performAction();
				return true;
			}
		}
		return false;
	}

	@Override
	public int onMoveVertical(int dY) {
		int start = mOffsetY;
		if (isAvailable()) {
			final int screenHeight = getHeight();
			final int imageHeight = getImageHeight();
			// Half the overflow. Example: height 1000 at scale 2 is 2000 px, and with a view of
			// 800 the offset stays within ±600.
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

		// Returns the part not consumed. Example: dY 50 with only 20 px of room returns 30.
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
		if (w * scale > mMinWidth && w * scale < mMaxWidth) {
			mScale = scale;
			// The offset scales with the zoom so the same part of the page stays centred.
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
		// When the zoomed image is smaller than the view both ways, it animates back to fit-width
		// in 5 steps 20 ms apart. The offset shrinks to exactly 0 on the last step.
		if (mImage != null && mImage.getWidth() * mScale < width
				&& mImage.getHeight() * mScale < height) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						float delta = width * 1f / mImage.getWidth() - mScale, steps = 5;
						for (int i = 0; i < steps; i++) {
							mScale += delta / steps;
							mOffsetY *= (steps - i - 1) * 1f / steps;
							postInvalidate();
							Thread.sleep(20);
						}
					} catch (InterruptedException e) {
					}
					// Runs even after an interrupt, so the page is always re-rendered at its final
					// size.
					generateImage();
				}
			}).start();
		} else {
			generateImage();
		}
	}

	@Override
	public void reset() {
		mScale = 0f;
		mOffsetY = 0;
	}

	@Override
	public void setMode(int mode) {
		if (mode != MODE_ACTIVE) {
			// A running render still uses the core and then installs its bitmap, so it ends first;
			// only then is the core released and the page prepared or cleared.
			Thread render = mThread;
			if (render != null) {
				try {
					render.join();
				} catch (InterruptedException e) {
				}
			}
		}
		if (mode == MODE_PREPARE) {
			if (mPDFCore != null) {
				mPDFCore.release();
				mPDFCore = null;
			}
			// Resetting mScale to 0 first makes assignImage keep the zoom untouched. The existing
			// bitmap is shrunk to fit the view instead of reloading the preview file.
			reset();
			if (mImage == null) {
				// load preview
				mImage = BitmapFactory.decodeFile(mPreviewFile);
			} else {
				// re-scale preview
				final int width = getMeasuredWidth(), height = getMeasuredHeight();
				float scale = Math.min(width * 1f / mImage.getWidth(), height * 1f
						/ mImage.getHeight());
				int w = Math.round(mImage.getWidth() * scale), h = Math
						.round(mImage.getHeight() * scale);
				assignImage(Bitmap.createScaledBitmap(mImage, w, h, false));
				requestLayout();
			}
			invalidate();
		}
		if (mode == MODE_ACTIVE) {
			if (mPDFCore == null) {
				try {
					mPDFCore = new EPDFCore(mImageFile);
					mPDFCore.gotoPage(0);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			generateImage();
		}
		if (mode == MODE_INACTIVE) {
			reset();
			if (mPDFCore != null) {
				mPDFCore.release();
				mPDFCore = null;
			}
			if (mImage != null) {
				mImage.recycle();
				mImage = null;
				requestLayout();
			}
		}
		mMode = mode;
	}

	/**
	 * Swaps under the old bitmap's lock, which onDraw also takes, so the recycle can't run while a
	 * draw holds that lock. mScale is rescaled so the on-screen size stays the same. Example: old
	 * width 500 at scale 2 is 1000 px, so a new width of 1000 gives scale 1.
	 */
	protected void assignImage(Bitmap bitmap) {
		if (mImage == null) {
			mImage = bitmap;
		} else {
			synchronized (mImage) {
				if (mScale != 0f) {
					mScale = mImage.getWidth() * mScale / bitmap.getWidth();
				}
				mImage.recycle();
				mImage = bitmap;
			}
		}
	}

	protected void generateImage() {
		// Only one render thread runs at a time. A call made while one is running is dropped, not
		// queued.
		if (mThread != null || mPDFCore == null)
			return;
		mThread = new Thread(new Runnable() {

			@Override
			public void run() {
				int w = getMeasuredWidth(), h = getMeasuredHeight();
				if (mImage != null && mScale != 0f) {
					w = Math.round(mImage.getWidth() * mScale);
					h = Math.round(mImage.getHeight() * mScale);
					// Caps the bitmap at mMaxSize pixels by shrinking both sides by the square
					// root of the ratio. Example: 2000x2000 is 4,000,000 pixels, the scale is
					// about 0.8095, and the result is 1619x1619, about 2,621,161 pixels.
					if (w * h > mMaxSize) {
						float scale = (float) Math
								.sqrt(mMaxSize * 1.0 / w / h);
						w = Math.round(w * scale);
						h = Math.round(h * scale);
					}
				} else {
					float scale = Math.min(w / mPDFCore.pageWidth,
							h / mPDFCore.pageHeight);
					w = Math.round(mPDFCore.pageWidth * scale);
					h = Math.round(mPDFCore.pageHeight * scale);
				}
				// Skips re-rendering when the width is within 3 px of the current bitmap, so
				// rounding differences don't trigger a new render.
				if (mImage == null || Math.abs(mImage.getWidth() - w) > 3) {
					try {
						assignImage(createBitmap(w, h));
						postInvalidate();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
				mThread = null;
			}
		});
		mThread.start();

	}

	private Bitmap createBitmap(int w, int h) {
		Bitmap result = null;
		if (mPDFCore != null) {
			result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mPDFCore.drawPage(result, w, h, 0, 0, w, h);
			result.prepareToDraw();
		}
		return result;
	}

	private void resetState(int parentWidth, int parentHeight, int imageWidth,
			int imageHeight) {
		mScale = Math.min(parentWidth * 1f / imageWidth, parentHeight * 1f
				/ imageHeight);
		// The minimum is 70% of the fitted width. The maximum is 2.5 times the smaller view side,
		// but never below 2000.
		mMinWidth = Math.round(Math.min(parentWidth * 0.7f, parentHeight
				* 0.7f * imageWidth / imageHeight));
		mMaxWidth = Math.round(Math.min(parentWidth, parentHeight) * 2.5f);
		mMaxWidth = Math.max(mMaxWidth, 2000);
	}

	@Override
	public void onMeasure(int width, int height) {
		if (isAvailable()) {
			int imageWidth = getImageWidth();
			if (mScale == 0f) {
				int imageHeight = getImageHeight();
				resetState(width, height, imageWidth, imageHeight);
			}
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

				// Each side that falls outside the view is clipped in both rectangles. Dividing by
				// mScale converts view pixels to bitmap pixels. Example: left -300 at scale 2
				// gives a source left of 150.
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

			// Icons are drawn over the page outside the bitmap lock.
			if (mActions != null) {
				int parentWidth = getWidth(), parentHeight = getHeight();
				int imageWidth = getImageWidth(), imageHeight = getImageHeight();
				float startX = parentWidth * 0.5f - imageWidth * mScale * 0.5f, startY = parentHeight
						* 0.5f + mOffsetY - imageHeight * mScale * 0.5f;
				float left, top;
				for (ImageAction a : mActions) {
					Bitmap bm = a.getBitmap();
					left = startX + imageWidth * a.getX() * mScale
							- bm.getWidth() / 2;
					top = startY + imageHeight * a.getY() * mScale
							- bm.getHeight() / 2;
					canvas.drawBitmap(bm, left, top, FLAG_PAINT);
				}
			}

		}
	}

}
