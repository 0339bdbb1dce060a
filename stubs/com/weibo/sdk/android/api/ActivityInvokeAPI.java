// Stands in for the Weibo SDK's ActivityInvokeAPI: opening a status in the Weibo app (only logged).
package com.weibo.sdk.android.api;

import android.app.Activity;
import android.util.Log;

public class ActivityInvokeAPI {
	public static void openDetail(Activity activity, String id) {
		Log.i("ActivityInvokeAPI", "openDetail " + id);
	}
}
