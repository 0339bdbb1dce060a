// Stands in for the Weibo SDK's WeiboAPI: base of the API classes; hands each call to
// standin.WeiboService and its answer to the listener before returning.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

public abstract class WeiboAPI {
	public enum FEATURE { ALL, ORIGINAL, PICTURE, VIDEO, MUSICE }

	protected final Oauth2AccessToken t;

	protected WeiboAPI(Oauth2AccessToken t) { this.t = t; }

	interface Call { String run() throws WeiboException; }

	/**
	 * Unlike the SDK, this never calls onIOException, as no network is used.
	 */
	static void answer(RequestListener l, Call c) {
		String r;
		try {
			r = c.run();
		} catch (WeiboException e) {
			l.onError(e);
			return;
		}
		l.onComplete(r);
	}
}
