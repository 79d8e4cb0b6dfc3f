package com.solreto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.solbemex.R;
import com.solreto.util.BitmapHelper;

public class BookShelves extends ViewGroup {
	
	private double mRatio = 1.29;
	
	private int mBookHeight = 200;
	private int mShelfPadding = 32;
	private int mShelfWidth;
	private int mShelfHeight;
	private int mColumns;
	
	private Bitmap mShelfImage;
	private Bitmap mShadowImage;
	private Paint mPaint;

	public BookShelves(Context context, AttributeSet attrs) {
		super(context, attrs);

		mShelfImage = getBitmap(R.drawable.shelf_bg);
		setBackgroundColor(mShelfImage.getPixel(0, 0));
		
		mShadowImage = getBitmap(R.drawable.shelf_shadow);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextSize(14);
		mPaint.setARGB(255, 173, 161, 139);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}
	
	private Bitmap getBitmap(int resId)
	{
		return BitmapHelper.decodeRawResource(getResources(), resId);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// draw the shelves background
		int width = this.getWidth();
		int height = this.getHeight();
		int shelfW = this.mShelfImage.getWidth();
		int shelfH = this.mShelfImage.getHeight();
		int sTop = this.mShelfHeight - shelfH;
		// One shelf strip per mShelfHeight row, drawn along the bottom of that row.
		for (int y = 0; y < height; y += this.mShelfHeight) {
			for (int x = 0; x < width; x += shelfW) {
				canvas.drawBitmap(this.mShelfImage, x, y+sTop, null);
			}
		}
		
		Rect r;
		int dx, dy;
		BookImage book;
		
		for (int i = 0; i < this.getChildCount(); i++) {
			// Every child must be a BookImage; any other view fails this cast.
			book = (BookImage) this.getChildAt(i);
			// if it's a real book image (has some width) draw the shadow under it
			if (book.getWidth() > 0) {
				dx = book.getWidth() / 8;
				dy = book.getHeight() / 4;
				r = new Rect(book.getLeft() - dx, book.getTop() - dy, book.getRight() + dx, book.getBottom());
				canvas.drawBitmap(mShadowImage, null, r, null);
				// Baseline sits mShelfPadding - 2 px below the book's bottom, inside the margin
				// left by onLayout.
				canvas.drawText(book.getName(), r.exactCenterX(), r.bottom + mShelfPadding - 2, mPaint);
			}
		}

		super.dispatchDraw(canvas);
	}

	protected int measureColumns(int width)
	{
		// At least one column, so dividing width by mColumns never divides by zero; 650 px gives 3
		// columns.
		return Math.max(width / mBookHeight, 1);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		
		this.mColumns = this.measureColumns(w);
		this.mShelfWidth = w / this.mColumns;
		// 200 * 1.29 gives rows 258 px high.
		this.mShelfHeight = (int) (this.mBookHeight * this.mRatio);
		
		// Enough rows for all books: 5 books in 3 columns need 2.
		int rows = (int) Math.ceil(this.getChildCount() * 1.0 / this.mColumns);
		// our shelves should be as high as the container
		rows = Math.max(rows, h / this.mShelfHeight + (h % this.mShelfHeight == 0 ? 0 : 1));

		// set dimensions of the container
		h = this.mShelfHeight * rows;
		this.setMeasuredDimension(w, h);

		// the child width keeps the book's aspect ratio
		int imgWidth = (int) Math.round(this.mBookHeight / this.mRatio);
		for (int i = 0; i < this.getChildCount(); i++) {
			View bImg = this.getChildAt(i);
			// Raw pixel sizes are passed as measure specs; BookImage takes the height as a plain
			// size and picks its own width.
			bImg.measure(imgWidth, this.mBookHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// iterate over the books and lay them out 
		for (int i = 0; i < this.getChildCount(); i++) {
			View bImg = this.getChildAt(i);
			// x centers the book in the (i % columns)-th column
			int x = this.mShelfWidth * (i % this.mColumns) + this.mShelfWidth / 2 - bImg.getMeasuredWidth() / 2;
			// y puts the book on the (i / columns)-th shelf, above the shelf padding
			int y = this.mShelfHeight * (1 + (i / this.mColumns)) - this.mBookHeight - mShelfPadding;
			// position the child at the computed location
			bImg.layout(x, y, x + bImg.getMeasuredWidth(), y + this.mBookHeight);
		}
	}

}
