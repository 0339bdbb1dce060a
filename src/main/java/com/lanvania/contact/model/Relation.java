/*
 * Models one row of the relation table, which ties a phone contact to an account on a social site.
 * The public constants are the column names and the fields mirror them one to one: a copy of the
 * contact's id, name, number and sort key, the site and the uid there, three timestamps, and
 * integer state flags.
 */
package com.lanvania.contact.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A link between a phone contact and a Weibo user: a row of the relation table.
 */
public class Relation implements Serializable {
	/**
	 * Column names; each equals the name of the field it fills, so a cursor column maps to exactly
	 * one setter.
	 */
	public static final String ID = "id";
	public static final String CONTACTID = "contact_id";
	public static final String CONTACTNAME = "contact_name";
	public static final String CONTACTPHONENUM = "contact_phone_num";
	public static final String CONTACTSORT_KEY = "contact_sort_key";
	public static final String SITEUID = "site_uid";
	public static final String SITE = "site";
	public static final String CREATETIME = "create_time";
	public static final String UPDATETIME = "update_time";
	public static final String SYNC = "sync";
	public static final String STATUS = "status";
	public static final String ISCLEAR = "is_clear";
	public static final String ISRECOMMEND = "is_recommend";
	public static final String MARCHCONDITION = "march_condition";
	public static final String ISSYNC = "is_sync";
	public static final String SYNCTIME = "sync_time";

	/**
	 * Row id; the full constructor does not take it, so it stays 0 until setId, which is its only
	 * accessor.
	 */
	private int id;
	/**
	 * Kept as a string, the same form ContactsPerson uses for the contact id.
	 */
	private String contact_id;
	private String contact_name;
	private String contact_phone_num;
	private String contact_sort_key;
	/**
	 * A long, the same type User uses for its Weibo id.
	 */
	private long site_uid;
	/** 1 for Sina Weibo. */
	private int site;
	/**
	 * Dates are objects: a Relation built with the empty constructor has all three null until set.
	 */
	private Date create_time;
	private Date update_time;
	private Date sync_time;
	private int sync;
	/** 1 once the link is in use (added by hand or accepted), 0 while only recommended. */
	private int status;
	/**
	 * The flags are plain ints; the empty constructor leaves every one of them at 0.
	 */
	private int is_clear;
	private int is_recommend;
	/**
	 * Why a recommendation matched: 1 server, 2 email, 3 remark, 4 name, 5 part of the remark, 6
	 * part of the name.
	 */
	private int march_condition;

	/**
	 * Leaves every number 0 and every reference null, for filling column by column with the
	 * setters.
	 */
	public Relation() {
	}

	/**
	 * Takes every column except id, in field order; the last five arguments are all ints (sync,
	 * status, is_clear, is_recommend, march_condition), so the compiler cannot catch two of them
	 * swapped.
	 */
	public Relation(String contact_id, String contact_name, String contact_phone_num,
			String contact_sort_key, long site_uid, int site, Date create_time, Date update_time,
			Date sync_time, int sync, int status, int is_clear, int is_recommend, int march_condition) {
		this.contact_id = contact_id;
		this.contact_name = contact_name;
		this.contact_phone_num = contact_phone_num;
		this.contact_sort_key = contact_sort_key;
		this.site_uid = site_uid;
		this.site = site;
		this.create_time = create_time;
		this.update_time = update_time;
		this.sync_time = sync_time;
		this.sync = sync;
		this.status = status;
		this.is_clear = is_clear;
		this.is_recommend = is_recommend;
		this.march_condition = march_condition;
	}

	/**
	 * The only way id changes after construction; there is no matching getter.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getContact_id() {
		return contact_id;
	}

	public void setContact_id(String contact_id) {
		this.contact_id = contact_id;
	}

	public String getContact_name() {
		return contact_name;
	}

	public void setContact_name(String contact_name) {
		this.contact_name = contact_name;
	}

	public String getContact_phone_num() {
		return contact_phone_num;
	}

	public void setContact_phone_num(String contact_phone_num) {
		this.contact_phone_num = contact_phone_num;
	}

	public String getContact_sort_key() {
		return contact_sort_key;
	}

	public void setContact_sort_key(String contact_sort_key) {
		this.contact_sort_key = contact_sort_key;
	}

	public long getSite_uid() {
		return site_uid;
	}

	public void setSite_uid(long site_uid) {
		this.site_uid = site_uid;
	}

	public int getSite() {
		return site;
	}

	public void setSite(int site) {
		this.site = site;
	}

	public Date getCreate_time() {
		return create_time;
	}

	public void setCreate_time(Date create_time) {
		this.create_time = create_time;
	}

	public Date getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(Date update_time) {
		this.update_time = update_time;
	}

	public Date getSync_time() {
		return sync_time;
	}

	public void setSync_time(Date sync_time) {
		this.sync_time = sync_time;
	}

	public int getSync() {
		return sync;
	}

	public void setSync(int sync) {
		this.sync = sync;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getIs_clear() {
		return is_clear;
	}

	public void setIs_clear(int is_clear) {
		this.is_clear = is_clear;
	}

	public int getIs_recommend() {
		return is_recommend;
	}

	public void setIs_recommend(int is_recommend) {
		this.is_recommend = is_recommend;
	}

	public int getMarch_condition() {
		return march_condition;
	}

	public void setMarch_condition(int march_condition) {
		this.march_condition = march_condition;
	}
}
