/*
 * Shows a thumbnail decoded from a file, with a dark band along its bottom edge holding the screen
 * number in white, centred. The text bounds are measured once in the constructor and used by each
 * draw to size the band and centre the text.
 */
package com.solreto.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ThumbImage extends ImageView{
    
	private Rect rect;
	private int screen;
	private Paint paint;
    private String thumbFile, text;
    
    public ThumbImage(Context context, int screen, String thumbPath) {
		super(context);
    	this.thumbFile = thumbPath;
		this.screen = screen;
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		param.setMargins(13, 16, 13, 8);
		this.setLayoutParams(param);
		this.setImageBitmap(createBitmap());

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(20);

		// The label is 1-based: screen 0 shows 1.
		text = Integer.toString(this.screen + 1);		
		rect = new Rect();
		paint.getTextBounds(text, 0, text.length(), rect);
	}
    
    protected Bitmap createBitmap(){
    	return BitmapFactory.decodeFile(thumbFile);
    }
      
    public int getScreen() {
		return screen;
	}
    
    @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		paint.setARGB(225, 47, 55, 60);
		// The band is the text height plus 12 px tall, and the baseline sits 6 px above the
		// bottom, leaving space around the digits.
		canvas.drawRect(0, getHeight() - rect.height() - 12, getWidth(), getHeight(), paint);
		int x = (getWidth() - rect.width()) / 2;
		paint.setColor(Color.WHITE);
		canvas.drawText(text, x, getHeight() - 6, paint);
	}
}
