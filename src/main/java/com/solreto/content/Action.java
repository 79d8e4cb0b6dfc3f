/*
 * Holds one page action and carries it between components as a Parcelable. writeToParcel and the
 * private Parcel constructor handle the fields in the same order: type, x, y, url, links. CREATOR
 * is how Android rebuilds the object, and any new field must be added at the same place in both
 * methods.
 */
package com.solreto.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * An interactive element of a page. x and y are fractions of the page width and height; links
 * are the image urls of a gallery action.
 */
public class Action implements Parcelable {

	private int type;
	private float x;
	private float y;
	private String url;
	/**
	 * Initialised here so the Parcel constructor has a list for readStringList to fill, and so
	 * getLinks never returns null.
	 */
	private List<String> links = new ArrayList<String>();

	public Action(int type, float x, float y, String url) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.url = url;
	}

	private Action(Parcel in) {
		type = in.readInt();
		x = in.readFloat();
		y = in.readFloat();
		url = in.readString();
		// readStringList fills the list that already exists instead of assigning a new one.
		in.readStringList(links);
	}

	public int getType() {
		return type;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public String getUrl() {
		return url;
	}

	public List<String> getLinks() {
		return links;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeFloat(x);
		dest.writeFloat(y);
		dest.writeString(url);
		dest.writeStringList(links);
	}

	public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
		@Override
		public Action createFromParcel(Parcel in) {
			return new Action(in);
		}

		@Override
		public Action[] newArray(int size) {
			return new Action[size];
		}
	};
}
