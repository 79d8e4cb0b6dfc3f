// Stand-in for the native PDF renderer (libepdf) behind EPDFCore's native methods, for
// Robolectric: registered in robolectric.properties, it opens, measures and draws pages with
// PDFBox instead.
package com.solreto.pdf;

import android.graphics.Bitmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EPDFCore.class)
public class ShadowEPDFCore {

	private PDDocument document;
	private int page;

	/**
	 * An empty __staticInitializer__ makes Robolectric skip EPDFCore's own static initializer, so
	 * none of its static setup runs in tests.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	/** The page count, or 0 when the file can't be read as a PDF. */
	@Implementation
	protected int openFile(String filename) {
		try {
			document = Loader.loadPDF(new File(filename));
			return document.getNumberOfPages();
		} catch (IOException e) {
			return 0;
		}
	}

	@Implementation
	protected void gotoPageInternal(int pageNum) {
		page = pageNum;
	}

	@Implementation
	protected float getPageWidth() {
		return box().getWidth();
	}

	@Implementation
	protected float getPageHeight() {
		return box().getHeight();
	}

	@Implementation
	protected void freeMemory() {
		try {
			document.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Renders the page scaled to pageW x pageH and copies the patchW x patchH part at
	 * (patchX, patchY) into the bitmap.
	 */
	@Implementation
	protected void drawPage(Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
		BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, patchW, patchH);
		g.translate(-patchX, -patchY);
		g.scale(pageW / box().getWidth(), pageH / box().getHeight());
		try {
			new PDFRenderer(document).renderPageToGraphics(page, g);
		} catch (IOException e) {
			e.printStackTrace();
		}
		g.dispose();
		int w = Math.min(patchW, bitmap.getWidth());
		int h = Math.min(patchH, bitmap.getHeight());
		int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	private PDRectangle box() {
		return document.getPage(page).getMediaBox();
	}
}
