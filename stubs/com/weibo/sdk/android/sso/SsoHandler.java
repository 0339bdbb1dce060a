// Stands in for the Weibo SDK's SsoHandler: sign-in, answered by standin.WeiboService for its
// signed-in account.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboException;
import standin.WeiboService;

public class SsoHandler {
	public SsoHandler(Activity activity, Weibo weibo) {}

	public void authorize(WeiboAuthListener l) {
		String[] t = WeiboService.authorize();
		if (t == null) {
			l.onWeiboException(new WeiboException("no signed-in account"));
			return;
		}
		Bundle b = new Bundle();
		b.putString("access_token", t[0]);
		b.putString("expires_in", t[1]);
		b.putString("remind_in", t[1]);
		b.putString("uid", t[2]);
		l.onComplete(b);
	}

	/**
	 * Empty here; in the SDK it passes the Weibo app's sign-in result to the listener.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {}
}
