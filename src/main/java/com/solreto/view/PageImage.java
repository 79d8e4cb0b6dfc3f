package com.solreto.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

/**
 * Base for page views that take clicks, vertical drags and pinch scaling, and switch between
 * modes.
 */
public abstract class PageImage extends View {

	protected static final Paint FLAG_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);

	/**
	 * Modes change in order: inactive, then prepare, then active.
	 */
	public static int MODE_INACTIVE = 0, MODE_PREPARE = 1, MODE_ACTIVE = 2;

	protected List<ImageAction> mActions;

	public PageImage(Context context) {
		super(context);
	}

	/**
	 * The list is kept as given, so later changes to it show on the next draw or click.
	 */
	public void setActions(List<ImageAction> actions) {
		mActions = actions;
	}

	/**
	 * Returns if the event was handled or not
	 */
	public abstract boolean onClickEvent(float x, float y);

	@Override
	public abstract void onMeasure(int width, int height);

	/**
	 * Returns the not consumed value
	 */
	public abstract int onMoveVertical(int dY);

	/**
	 * Returns if the scalation was performed or not
	 */
	public abstract boolean onScale(float range);

	public abstract void onScaleFinish();

	public abstract void reset();

	public abstract void setMode(int mode);

}
