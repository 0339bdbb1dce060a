/*
 * Builds and shows a one-button alert dialog at once; nothing is kept, so each call opens a new
 * dialog.
 */
package com.lanvania.contact.utils;

import android.app.AlertDialog;
import android.content.Context;

public class CustomDialog {

	/**
	 * The Weibo button's dialog: says that the app is bound to Sina Weibo, with one button to
	 * close it. Must be called on the UI thread with an Activity context.
	 */
	public static void showWeiboDialog(Context context) {
		new AlertDialog.Builder(context).setTitle("新浪微博").setMessage("已绑定新浪微博账号")
				.setPositiveButton("确定", null).show();
	}
}
