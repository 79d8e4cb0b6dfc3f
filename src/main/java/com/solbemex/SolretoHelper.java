/*
 * Places two bitmaps side by side in a new ARGB bitmap as wide as both together and as tall as the
 * taller one.
 */
package com.solbemex;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class SolretoHelper {

	public static Bitmap combineImages(Bitmap c, Bitmap s) { 
        int width = c.getWidth() + s.getWidth(); 
        int height = c.getHeight() > s.getHeight() ? c.getHeight() : s.getHeight();

        Bitmap cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 

        Canvas comboImage = new Canvas(cs); 

        comboImage.drawBitmap(c, 0f, 0f, null); 
        // The second bitmap starts where the first one ends horizontally, both aligned to the top.
        comboImage.drawBitmap(s, c.getWidth(), 0f, null); 

        return cs; 
    } 
}
