/*
 * Carries one Weibo status, either parsed from JSON by field name or read back from the status
 * table. A status can nest its author and a retweeted status, which is itself a Status and may
 * nest further.
 */
package com.lanvania.contact.model;

import java.io.Serializable;

/**
 * A Weibo status, read from the JSON (field names are its keys) or from the status table. From
 * JSON created_at is in Weibo's "EEE MMM dd HH:mm:ss z yyyy" form, from the table in
 * DateUtils.formatter's.
 */
public class Status implements Serializable {
	public static final String ID = "id";
	public static final String SID = "sid";
	public static final String TEXT = "text";
	public static final String CREATED_AT = "created_at";

	/** The Weibo status id (column sid). */
	private long id;
	private String text;
	private String created_at;
	private User user;
	/**
	 * Null when the status is not a retweet; like user and the two picture URLs it has a getter
	 * but no setter.
	 */
	private Status retweeted_status;
	private String thumbnail_pic;
	private String original_pic;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public User getUser() {
		return user;
	}

	public Status getRetweeted_status() {
		return retweeted_status;
	}

	public String getThumbnail_pic() {
		return thumbnail_pic;
	}

	public String getOriginal_pic() {
		return original_pic;
	}
}
