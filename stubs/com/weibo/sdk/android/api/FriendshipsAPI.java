// Stands in for the Weibo SDK's FriendshipsAPI (friends, bilateral), answered by standin.WeiboService.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;
import standin.WeiboService;

/**
 * Both calls pass every argument on unchanged, trim_status included, together with the held token.
 */
public class FriendshipsAPI extends WeiboAPI {
	public FriendshipsAPI(Oauth2AccessToken t) { super(t); }

	public void friends(long uid, int count, int cursor, boolean trim_status, RequestListener l) {
		answer(l, () -> WeiboService.friends(t, uid, count, cursor, trim_status));
	}

	public void bilateral(long uid, int count, int page, RequestListener l) {
		answer(l, () -> WeiboService.bilateral(t, uid, count, page));
	}
}
