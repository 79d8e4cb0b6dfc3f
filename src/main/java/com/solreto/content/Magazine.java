/*
 * Carries one issue's catalogue data together with local state about its download. updateBy merges
 * a fresher server copy into an existing object so that local fields survive a refresh. compareTo
 * orders issues for sorted lists. The setters keep date and sections by reference, not as copies.
 */
package com.solreto.content;

import java.util.Date;
import java.util.List;

/**
 * One issue of a publication. The natural order puts the newest issue first.
 */
public class Magazine implements Comparable<Magazine> {

	private int id;
	private String name;
	private String fullname;
	private boolean free;
	private String thumb;
	private String image;
	private int pubId;
	private int version;
	private int contentVersion;
	private int newVersion;
	private int confirm;
	private Date date;
	private String description;
	private List<Section> sections;
	private boolean hasDetail;
	private boolean remove;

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

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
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

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getPubId() {
		return pubId;
	}

	public void setPubId(int pubId) {
		this.pubId = pubId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getContentVersion() {
		return contentVersion;
	}

	public void setContentVersion(int contentVersion) {
		this.contentVersion = contentVersion;
	}

	public int getNewVersion() {
		return newVersion;
	}

	public void setNewVersion(int newVersion) {
		this.newVersion = newVersion;
	}

	public int getConfirm() {
		return confirm;
	}

	public void setConfirm(int confirm) {
		this.confirm = confirm;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<Section> getSections() {
		return sections;
	}

	public void setSections(List<Section> sections) {
		this.sections = sections;
	}

	public boolean hasDetail() {
		return hasDetail;
	}

	public void setHasDetail(boolean hasDetail) {
		this.hasDetail = hasDetail;
	}

	public boolean isRemove() {
		return remove;
	}

	public void setRemove(boolean remove) {
		this.remove = remove;
	}

	/**
	 * Takes over the fields of a detail response: name, free, thumb, image and version always;
	 * pubId only when positive; date, description and sections only when non-null. The local
	 * contentVersion, newVersion, confirm, remove and hasDetail state is kept.
	 */
	public void updateBy(Magazine other) {
		name = other.name;
		free = other.free;
		thumb = other.thumb;
		image = other.image;
		version = other.version;
		// A zero or negative pubId in the response counts as absent, so a detail reply without it
		// keeps the known publication.
		if (other.pubId > 0) {
			pubId = other.pubId;
		}
		// These null checks let a partial response leave the earlier date, description and
		// sections in place; the sections list is then shared with the other object.
		if (other.date != null) {
			date = other.date;
		}
		if (other.description != null) {
			description = other.description;
		}
		if (other.sections != null) {
			sections = other.sections;
		}
	}

	/**
	 * Newest date first, a null date last; equal dates by id, highest first.
	 */
	@Override
	public int compareTo(Magazine other) {
		if (date != null && other.date != null) {
			// The arguments are swapped: when this date is after the other's, the result is
			// negative and this issue sorts first.
			int cmp = other.date.compareTo(date);
			if (cmp != 0)
				return cmp;
		} else if (date != null) {
			return -1;
		} else if (other.date != null) {
			return 1;
		}
		// Ids are compared rather than subtracted, so there is no overflow; for ids 7 and 3, 7
		// sorts first.
		return other.id < id ? -1 : (other.id == id ? 0 : 1);
	}
}
