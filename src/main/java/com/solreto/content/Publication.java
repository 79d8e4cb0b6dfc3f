/*
 * Holds one publication and the list of its issues. last_published_at is stored as a string and
 * parsed only when asked for. A malformed value is kept intact and shows up only as a null Date
 * from the parsing getter.
 */
package com.solreto.content;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Publication {

	private int id;
	private String name;
	private boolean free;
	private String thumb;
	private int version;
	private String type;
	private boolean updateMgz;
	private String last_published_at;
	/**
	 * Starts as an empty list; setMagazines replaces it by reference, so the caller and this
	 * object share the list that was passed in.
	 */
	private List<Magazine> magazines = new ArrayList<Magazine>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isFree() {
		return free;
	}

	public void setFree(boolean free) {
		this.free = free;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isUpdateMgz() {
		return updateMgz;
	}

	public void setUpdateMgz(boolean updateMgz) {
		this.updateMgz = updateMgz;
	}

	public List<Magazine> getMagazines() {
		return magazines;
	}

	public void setMagazines(List<Magazine> magazines) {
		this.magazines = magazines;
	}

	public void setLast_published_at(String last_published_at) {
		this.last_published_at = last_published_at;
	}

	/**
	 * The value exactly as it was set; null when never set.
	 */
	public String getLast_published_atAsString() {
		return last_published_at;
	}

	/**
	 * The value read as "yyyy-MM-dd", the pattern ContentFactory writes; null when absent or unparsable.
	 */
	public Date getLast_published_at() {
		if (last_published_at == null)
			return null;
		try {
			// A new SimpleDateFormat per call avoids sharing one, which that class does not
			// support across threads. Locale.US keeps parsing independent of the device locale.
			// parse(String) stops at the end of the pattern, so trailing text such as a time is
			// ignored.
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(last_published_at);
		} catch (ParseException e) {
			return null;
		}
	}
}
