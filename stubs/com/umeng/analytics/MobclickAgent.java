// Stands in for umeng's MobclickAgent (analytics): logs each call and sends nothing.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;
import java.util.HashMap;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onResume(Context c) { Log.d(TAG, "onResume " + c.getClass().getSimpleName()); }

	public static void onPause(Context c) { Log.d(TAG, "onPause " + c.getClass().getSimpleName()); }

	public static void onEvent(Context c, String id, HashMap<String, String> map) { Log.d(TAG, "onEvent " + id + " " + map); }
}
