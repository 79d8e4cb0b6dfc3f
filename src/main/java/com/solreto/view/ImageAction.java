/*
 * Pairs a bitmap with an Action whose position supplies getX and getY. performAction hands this
 * object to the registered listener and does nothing when none is set.
 */
package com.solreto.view;

import android.graphics.Bitmap;

import com.solreto.content.Action;

public class ImageAction {

	private Bitmap bm;
	private Action action;
	private OnActionListener listener;
	
	public ImageAction(Bitmap bm, Action action) {
		this.bm = bm;
		this.action = action;
	}
	
	public float getX() {
		return action.getX();
	}
	
	public float getY() {
		return action.getY();
	}
	
	public Bitmap getBitmap() {
		return bm;
	}
	
	public Action getAction() {
		return action;
	}
	
	public void setOnActionListener(OnActionListener listener) {
		this.listener = listener;
	}
	
	public void performAction() {
		if (listener != null) {
			listener.onActionPerform(this);
		}
	}
	
	public interface OnActionListener {
		public void onActionPerform(ImageAction action);
	}
	
}
