/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.lanvania.contact.utils;

import android.util.Log;

public class DebugUtil {

	public static void debug(String msg) {
		Log.d("DebugUtil", msg);
	}
}
