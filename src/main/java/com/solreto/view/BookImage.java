/*
 * A view that shows one decoded book cover, sized to keep the bitmap's aspect ratio at the height
 * it is given, and carrying an id and name set at construction.
 */
package com.solreto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class BookImage extends View {

	private static final Paint FLAG_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);
	
	private int id;
	private String name;
	
	private Bitmap mBitmap;
	private Rect mRect;
	private boolean hasData;

	public BookImage(Context context, int id, String name) {
		super(context);
		this.id = id;
		this.name = name;
		this.hasData = false;
		this.mRect = new Rect();
		this.mRect.left = 0;
		this.mRect.top = 0;
	}

	@Override
	public int getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Recycles the previous bitmap before decoding; hasData becomes true even if decoding returns
	 * null.
	 */
	public void setRawData(byte[] data) {
		if (this.mBitmap != null) {
			this.mBitmap.recycle();
		}
		
		this.mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		this.hasData = true;
	}
	
	public boolean hasData() {
		return this.hasData;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int width = 0;
		if (this.mBitmap != null)
		{
			// For example, a 100x129 bitmap at a height value of 200 gets width round(100*200/129)
			// = 155, and mRect then matches the measured size.
			width = Math.round(this.mBitmap.getWidth()*heightMeasureSpec*1.0f/this.mBitmap.getHeight());
			this.mRect.bottom = heightMeasureSpec;
			this.mRect.right  = width;
		}
		
		setMeasuredDimension(width, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Without a bitmap nothing is drawn, and onMeasure reports zero width.
		if (this.mBitmap != null)
		{
			canvas.drawBitmap(this.mBitmap, null, this.mRect, FLAG_PAINT);
		}
	}
}
