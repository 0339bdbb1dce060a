/*
 * Models a Weibo user as two paths fill it: a JSON parse keyed by the field names, and a read from
 * the user table, where the column constants name each field. Next to the profile it carries
 * values of its own: a local image path, a pinyin spelling of the name, a remark, the id of the
 * newest status and, separately, that Status itself.
 */
package com.lanvania.contact.model;

import java.io.Serializable;

/**
 * A Weibo user, read from the JSON (field names are its keys) or from the user table, where id is
 * stored in the uid column. sid is the id of the user's latest status.
 */
public class User implements Serializable {
	/**
	 * ID is the JSON key; UID names the table column that stores the same value.
	 */
	public static final String ID = "id";
	public static final String UID = "uid";
	public static final String SCREEN_NAME = "screen_name";
	public static final String URL = "url";
	public static final String PROFILE_IMAGE_URL = "profile_image_url";
	public static final String USER_IMG_PATH = "user_img_path";
	public static final String AVATAR_LARGE = "avatar_large";
	public static final String NAME_PINYIN = "name_pinyin";
	public static final String NAME = "name";
	public static final String PROVINCE = "province";
	public static final String CITY = "city";
	public static final String LOCATION = "location";
	public static final String DESCRIPTION = "description";
	public static final String GENDER = "gender";
	public static final String FOLLOWERS_COUNT = "followers_count";
	public static final String FRIENDS_COUNT = "friends_count";
	public static final String STATUSES_COUNT = "statuses_count";
	public static final String FAVOURITES_COUNT = "favourites_count";
	public static final String THIRD_TYPE = "third_type";
	public static final String EMAIL = "email";
	public static final String TAG = "tag";
	public static final String COMPANY = "company";
	public static final String SCHOOL_NAME = "school_name";
	public static final String SID = "sid";
	public static final String REMARK = "remark";

	/** The Weibo uid. */
	private long id;
	/**
	 * updateContact writes this as the contact's nickname, and InviteUserListAdapter shows it as
	 * the row label.
	 */
	private String screen_name;
	/**
	 * url, profile_image_url, name, province, city and friends_count have getters but no setters,
	 * so only the long constructor or direct field filling sets them.
	 */
	private String url;
	/**
	 * The smaller avatar; InviteUserListAdapter uses it only when avatar_large is null or empty.
	 */
	private String profile_image_url;
	private String user_img_path;
	private String avatar_large;
	private String name_pinyin;
	private String name;
	/**
	 * province and city are ints; location, a string, is what updateContact writes as the
	 * contact's postal address.
	 */
	private int province;
	private int city;
	private String location;
	/**
	 * updateContact starts the contact's note with this text and appends tag on a new line when
	 * both are present.
	 */
	private String description;
	private String gender;
	private int followers_count;
	private int friends_count;
	private int statuses_count;
	private int favourites_count;
	/** "" when the JSON has no remark. */
	private String remark = "";
	/**
	 * Equals the id of a Status, which the status table stores in its sid column.
	 */
	private long sid;
	/**
	 * third_type, email, tag, company and school_name are not taken by the long constructor, so
	 * they stay 0 or null until their setters run.
	 */
	private int third_type;
	private String email;
	private String tag;
	private String company;
	private String school_name;
	/**
	 * The status object itself; neither constructor sets it, only setStatus.
	 */
	private Status status;

	/**
	 * Every field starts at its default, with remark as "" rather than null.
	 */
	public User() {
	}

	/**
	 * Takes the stored profile columns in field order, id first; a caller must pass remark itself,
	 * since the "" default does not apply here.
	 */
	public User(long id, String screen_name, String url, String profile_image_url,
			String user_img_path, String avatar_large, String name_pinyin, String name, int province,
			int city, String location, String description, String gender, int followers_count,
			int friends_count, int statuses_count, int favourites_count, String remark, long sid) {
		this.id = id;
		this.screen_name = screen_name;
		this.url = url;
		this.profile_image_url = profile_image_url;
		this.user_img_path = user_img_path;
		this.avatar_large = avatar_large;
		this.name_pinyin = name_pinyin;
		this.name = name;
		this.province = province;
		this.city = city;
		this.location = location;
		this.description = description;
		this.gender = gender;
		this.followers_count = followers_count;
		this.friends_count = friends_count;
		this.statuses_count = statuses_count;
		this.favourites_count = favourites_count;
		// Unlike the empty constructor, this can make remark null when the caller passes null.
		this.remark = remark;
		this.sid = sid;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getScreen_name() {
		return screen_name;
	}

	public void setScreen_name(String screen_name) {
		this.screen_name = screen_name;
	}

	public String getUrl() {
		return url;
	}

	public String getProfile_image_url() {
		return profile_image_url;
	}

	public String getUser_img_path() {
		return user_img_path;
	}

	public void setUser_img_path(String user_img_path) {
		this.user_img_path = user_img_path;
	}

	public String getAvatar_large() {
		return avatar_large;
	}

	public void setAvatar_large(String avatar_large) {
		this.avatar_large = avatar_large;
	}

	public String getName_pinyin() {
		return name_pinyin;
	}

	public void setName_pinyin(String name_pinyin) {
		this.name_pinyin = name_pinyin;
	}

	public String getName() {
		return name;
	}

	public int getProvince() {
		return province;
	}

	public int getCity() {
		return city;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public int getFollowers_count() {
		return followers_count;
	}

	public void setFollowers_count(int followers_count) {
		this.followers_count = followers_count;
	}

	public int getFriends_count() {
		return friends_count;
	}

	public int getStatuses_count() {
		return statuses_count;
	}

	public void setStatuses_count(int statuses_count) {
		this.statuses_count = statuses_count;
	}

	public int getFavourites_count() {
		return favourites_count;
	}

	public void setFavourites_count(int favourites_count) {
		this.favourites_count = favourites_count;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public long getSid() {
		return sid;
	}

	public void setSid(long sid) {
		this.sid = sid;
	}

	public int getThird_type() {
		return third_type;
	}

	public void setThird_type(int third_type) {
		this.third_type = third_type;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getSchool_name() {
		return school_name;
	}

	public void setSchool_name(String school_name) {
		this.school_name = school_name;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}
