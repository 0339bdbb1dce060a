/*
 * Shows short toasts. showTaskQueueMsg only swaps its arguments and delegates to showCustomMsg.
 */
package com.lanvania.contact.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts. Both post to the main looper, so any thread may call them.
 */
public class MessageUtils {

	public static void showTaskQueueMsg(String msg, Context context) {
		showCustomMsg(context, msg);
	}

	public static void showCustomMsg(final Context context, final String msg) {
		// A new Handler on each call. The toast runs later, so the call returns before the toast
		// shows.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
