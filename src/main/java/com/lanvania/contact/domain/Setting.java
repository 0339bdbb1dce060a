/*
 * Fixes the app's folder layout on external storage. SDPATH is the storage root with a trailing
 * slash, and each folder constant is DIR_NAME plus a subfolder, so a full path is SDPATH followed
 * by one of them.
 */
package com.lanvania.contact.domain;

import android.os.Environment;

/**
 * Where the app keeps its files. The folder paths are relative to the external storage directory
 * (SDPATH) and end in "/".
 */
public class Setting {
	/**
	 * Computed once when the class loads, so a later change of the storage root is not seen.
	 */
	public static final String SDPATH = Environment.getExternalStorageDirectory().getPath() + "/";
	/** The app's root folder; MyContactsApp empties it on every launch. */
	public static final String DIR_NAME = "iknowingContacts/";
	/** Weibo avatars. */
	public static final String WEIBO_IMAGE_DIR_PATH = DIR_NAME + "weiboicon/";
	/** Weibo pictures, and the invite image. */
	public static final String WEIBO_PICTURE_DIR_PATH = DIR_NAME + "weibopicture/";
	public static final String CONTACTS_BACKUPS_DIR_PATH = DIR_NAME + "backups/";
	/** The invite image copied from R.raw.invite_long_weibo_img. */
	public static final String WEIBO_LONG_IMAGE_NAME = "invite_long_weibo_img.jpg";
}
