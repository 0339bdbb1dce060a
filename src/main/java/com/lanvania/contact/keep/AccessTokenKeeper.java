/*
 * Saves and restores the Weibo OAuth token. keepAccessToken writes the token string and its expiry
 * time under two keys of one private preferences file, and readAccessToken rebuilds an
 * Oauth2AccessToken from the same keys.
 */
package com.lanvania.contact.keep;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * Keeps the Weibo access token and its expiry time in SharedPreferences.
 */
public class AccessTokenKeeper {
	private static final String PREFS_NAME = "weibo_access_token";

	public static void keepAccessToken(Context context, Oauth2AccessToken token) {
		// commit writes synchronously, so a readAccessToken right after this call sees the new
		// values.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("token", token.getToken())
				.putLong("expiresTime", token.getExpiresTime()).commit();
	}

	/**
	 * Never null: with nothing kept, the token is "" and the session is not valid.
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Oauth2AccessToken token = new Oauth2AccessToken();
		token.setToken(pref.getString("token", ""));
		token.setExpiresTime(pref.getLong("expiresTime", 0));
		return token;
	}
}
