/*
 * Decodes raw resources and blurs bitmaps. fastblur copies the source pixels into an int array,
 * runs boxBlur along the rows into a scratch array, then runs it along the columns back into the
 * first array, and writes the result into a mutable copy. clamp supplies the edge pixels for
 * windows that run past the ends of a line.
 */
package com.solreto.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper {

	/**
	 * Decodes a raw resource unscaled, as decodeStream does, and closes the stream it opens.
	 */
	public static Bitmap decodeRawResource(Resources resources, int resId) {
		InputStream is = resources.openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns a blurred copy of the bitmap; the input is left unchanged. Each pixel becomes the
	 * average of the (2 * radius + 1) square around it (a horizontal then a vertical box pass,
	 * edges repeated), on all four channels. A radius below 1 gives an unblurred copy.
	 */
	public static Bitmap fastblur(Bitmap sentBitmap, int radius) {
		if (sentBitmap == null)
			return null;
		int w = sentBitmap.getWidth();
		int h = sentBitmap.getHeight();

		// A mutable copy is needed because setPixels throws on an immutable bitmap.
		Bitmap bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);

		// Each of the two w * h arrays takes four bytes per pixel; for 1000 by 1000 pixels that is
		// about 4 MB each.
		int[] pix = new int[w * h];
		sentBitmap.getPixels(pix, 0, w, 0, 0, w, h);
		if (radius >= 1) {
			int[] tmp = new int[w * h];
			boxBlur(pix, tmp, w, h, radius, true);
			boxBlur(tmp, pix, w, h, radius, false);
		}
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * One box pass from src into dst, along the rows (horizontal) or the columns.
	 */
	private static void boxBlur(int[] src, int[] dst, int w, int h, int radius, boolean horizontal) {
		int lines = horizontal ? h : w;
		int len = horizontal ? w : h;
		int step = horizontal ? 1 : w;
		// Example for radius 2: div is 5, and each output channel is the sum of five samples
		// divided by 5, rounded down.
		int div = 2 * radius + 1;
		for (int line = 0; line < lines; line++) {
			int start = horizontal ? line * w : line;
			int sa = 0, sr = 0, sg = 0, sb = 0;
			// Seeds the window for i = 0 with positions -radius to radius; the negative ones clamp
			// to 0, so the first pixel counts radius + 1 times.
			for (int i = -radius; i <= radius; i++) {
				int c = src[start + clamp(i, len) * step];
				// The unsigned shift keeps alpha non-negative; the other channels are masked to 8
				// bits, so the sign does not matter for them.
				sa += (c >>> 24) & 0xff;
				sr += (c >> 16) & 0xff;
				sg += (c >> 8) & 0xff;
				sb += c & 0xff;
			}
			for (int i = 0; i < len; i++) {
				dst[start + i * step] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
				// Slides the window one step: the sample at i - radius leaves and the one at i +
				// radius + 1 enters, so each output costs the same whatever the radius.
				int out = src[start + clamp(i - radius, len) * step];
				int in = src[start + clamp(i + radius + 1, len) * step];
				sa += ((in >>> 24) & 0xff) - ((out >>> 24) & 0xff);
				sr += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
				sg += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
				sb += (in & 0xff) - (out & 0xff);
			}
		}
	}

	private static int clamp(int i, int len) {
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}
}
