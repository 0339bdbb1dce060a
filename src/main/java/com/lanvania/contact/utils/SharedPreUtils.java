/*
 * Wraps SharedPreferences reads and writes for any named file. It also adds fixed keys in the
 * sign-in file for the Weibo token, its expiry and remind texts, and the uid. Each call opens the
 * file by name, and each write commits at once.
 */
package com.lanvania.contact.utils;

import android.content.Context;

/**
 * Reads and writes single values of a named SharedPreferences file. An unset string reads "", an
 * unset boolean false.
 */
public class SharedPreUtils {
	/** The file of the sign-in values that StartActivity keeps. */
	private static final String AUTH = "weibo_auth";

	public static String getSharePre(Context context, String name, String key) {
		// MODE_PRIVATE keeps the file readable by this app only.
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void setSharePre(Context context, String name, String key, String value) {
		// commit writes synchronously on the calling thread, and its boolean result is dropped.
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value)
				.commit();
	}

	public static boolean getBooleanSharePre(Context context, String name, String key) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean(key, false);
	}

	public static void setBooleanSharePre(Context context, String name, String key, boolean value) {
		// Same synchronous commit as setSharePre.
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putBoolean(key, value)
				.commit();
	}

	public static void putToken(Context context, String token) {
		// Stored under the key token in the sign-in file.
		setSharePre(context, AUTH, "token", token);
	}

	/** Seconds the token stays valid, as text. */
	public static void putExpires(Context context, String expires) {
		setSharePre(context, AUTH, "expires_in", expires);
	}

	public static void putRemind(Context context, String remind) {
		// Stored as text under remind_in, next to expires_in.
		setSharePre(context, AUTH, "remind_in", remind);
	}

	/** The signed-in Weibo uid; callers parse it as a long. */
	public static void putUid(Context context, String uid) {
		setSharePre(context, AUTH, "uid", uid);
	}

	/** The uid putUid kept, or "" before sign-in. */
	public static String getUid(Context context) {
		return getSharePre(context, AUTH, "uid");
	}
}
