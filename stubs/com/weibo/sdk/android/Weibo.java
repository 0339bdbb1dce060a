// Stands in for the Weibo SDK's Weibo: the app's handle, got as a singleton.
package com.weibo.sdk.android;

public class Weibo {
	private static Weibo instance;

	/**
	 * The app key and redirect URL are ignored here; the SDK's Weibo keeps them for sign-in.
	 */
	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) instance = new Weibo();
		return instance;
	}
}
