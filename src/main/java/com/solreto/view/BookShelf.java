package com.solreto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;

import com.solbemex.R;
import com.solreto.util.BitmapHelper;

public class BookShelf extends LinearLayout {

	private static final Paint FLAG_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Book height-to-width ratio: 129 px high per 100 px wide.
     */
    private float mRatio = 1.29f;
	
	private int mShelfPadding = 32;
	private float mMinWidth = 0.4f;
	private int mBookHeight = 300;
	private Bitmap mShelfImage;
	private Bitmap mShadowImage;
	private Rect bRect;
	private Rect sRect;

	private Bitmap mBookImage;
	/**
	 * Held while the book image is drawn or replaced, so the drawn bitmap is never one that another
	 * thread recycled meanwhile.
	 */
	private final Object mLock = new Object();
	private float mTime;
	private Camera mCamera;
	private Matrix mMatrix;
	private AccelerateInterpolator mInterpolator;
	private int mRealHeight;

	public BookShelf(Context context, AttributeSet attrs) {
		super(context, attrs);

		mShelfImage = getBitmap(R.drawable.shelf_bg);
		mShadowImage = getBitmap(R.drawable.shelf_shadow);
		
		// The shelf image's top-left pixel colour fills the area above the shelf strip.
		setBackgroundColor(mShelfImage.getPixel(0, 0));
		
		bRect = new Rect();
		sRect = new Rect();
		mCamera = new Camera();
		mTime = 1;
		mMatrix = new Matrix();
		mInterpolator = new AccelerateInterpolator(1.0f);
	}
	
	private Bitmap getBitmap(int resId)
	{
		return BitmapHelper.decodeRawResource(getResources(), resId);
	}
	
	public void setBookImage(final byte[] data) {
		setBookImage(data, false);
	}
	
	/**
	 * With no current image or no animation the new image shows at once; otherwise a thread moves
	 * mTime from 0 to 1 in 0.05 steps every 15 ms, about 20 frames, then swaps.
	 */
	public void setBookImage(final byte[] data, boolean withAnim) {
		if (mBookImage == null || !withAnim)
		{
			assignImage(BitmapFactory.decodeByteArray(data, 0, data.length));
			invalidate();
		}
		else
		{
			new Thread(new Runnable() {
				public void run() {
					try {
						mTime = 0;
						
						while (mTime < 1) {
							postInvalidate();
							Thread.sleep(15);
							mTime += 0.05f;
						}
					}
					catch (InterruptedException e) {
					}
					
					// Decoded only after the flip ends, so the old image turns away before the new
					// one appears.
					assignImage(BitmapFactory.decodeByteArray(data, 0, data.length));
					postInvalidate();
				}
			}).start();
		}
	}

	protected void assignImage(Bitmap newImage) {
		if (mBookImage != null)
		{
			// recycle the old bitmap in a synchronized block
			synchronized (mLock) {
				mBookImage.recycle();
				mBookImage = newImage;
			}
		}
		else
		{
			mBookImage = newImage;
		}
	}

	protected boolean isAnimating() {
		return mTime < 1;
	}

	protected void applyTransformation(float cX, float cY) {
		// Angle runs from 0 to -180 degrees; the interpolator squares the time, so mTime 0.5 gives
		// -45.
		float angle = -180.0f * this.mInterpolator.getInterpolation(mTime);

		Camera camera = mCamera;
		camera.save();
		camera.rotateY(angle);
		camera.getMatrix(mMatrix);
		camera.restore();

		// Camera rotates about the origin; moving by (-cX, -cY) before and back after turns the
		// book about its own centre.
		mMatrix.preTranslate(-cX, -cY);
		mMatrix.postTranslate(cX, cY);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// draw shelf images along the bottom of the bookshelf
		int shelfTop = this.getHeight() - this.mShelfImage.getHeight();
		int shelfW = this.mShelfImage.getWidth();
		int width = this.getWidth();
		for (int i = 0; i < width; i += shelfW) {
			canvas.drawBitmap(mShelfImage, i, shelfTop, null);
		}

		if (this.mBookImage != null) {
			// draw book image with a shadow square
			// synchronized, so this won't crash when we replace the image asynchronously when calling assignImage()
			synchronized (mLock) {
				// maintain the image's aspect ratio
				int height2 = this.mRealHeight;
				int width2 = Math.round(height2 * this.mBookImage.getWidth() * 1.0f / this.mBookImage.getHeight());

				// Centres the image in a slot of width mRealHeight/mRatio: mRealHeight 258 and
				// width2 150 give a 200 slot and left 32 + 25 = 57.
				bRect.left   = mShelfPadding + Math.round((this.mRealHeight/mRatio - width2)/2);
				bRect.top    = this.getHeight() - this.mRealHeight - mShelfPadding;
				bRect.right  = bRect.left + width2;
				bRect.bottom = this.getHeight() - mShelfPadding;
	
				// calculate the size of the shadow square
				int dx = width2 / 8;
				int dy = height2 / 4;
				sRect.left   = bRect.left - dx;
				sRect.top    = bRect.top - dy;
				sRect.right  = bRect.right + dx;
				sRect.bottom = bRect.bottom;

				// While animating, no shadow is drawn and the rotating bitmap is clipped to the
				// book rectangle.
				if (!isAnimating()) {
					canvas.drawBitmap(mShadowImage, null, sRect, null);
					canvas.drawBitmap(mBookImage, null, bRect, null);
				} else {
					canvas.save();
					canvas.clipRect(bRect);
					applyTransformation(bRect.exactCenterX(), bRect.exactCenterY());
					// The bitmap is first scaled onto the book rectangle, then turned with it.
					mMatrix.preTranslate(bRect.left, bRect.top);
					mMatrix.preScale(bRect.width() * 1.0f / mBookImage.getWidth(), bRect.height() * 1.0f / mBookImage.getHeight());
					canvas.drawBitmap(this.mBookImage, this.mMatrix, FLAG_PAINT);
					canvas.restore();
				}
			}
		}

		// Children are drawn last, on top of shelf and book.
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
		int w = MeasureSpec.getSize(widthMeasureSpec);
		
		// width of the book image, limited by a fraction of the view width and by the book height
		w = Math.round(Math.min(w * mMinWidth, this.mBookHeight/mRatio));

		// Left padding reserves the book column plus margin so children lay out to its right;
		// bottom padding keeps them above the shelf margin.
		this.setPadding(w + mShelfPadding, this.getPaddingTop(), this.getPaddingRight(), mShelfPadding);
		
		// calculate the view's final height, maintain image dimension ratio 1:1.29
		this.mRealHeight = Math.round(w * mRatio) ;

		int h = this.mRealHeight + mShelfPadding + this.getPaddingTop();
		this.setMinimumHeight(h);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
