// Stands in for the Weibo SDK's UsersAPI (users/show), answered by standin.WeiboService.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;
import standin.WeiboService;

public class UsersAPI extends WeiboAPI {
	public UsersAPI(Oauth2AccessToken t) { super(t); }

	public void show(long uid, RequestListener l) { answer(l, () -> WeiboService.show(t, uid)); }
}
