// Stands in for the Weibo SDK's AccountAPI (account/get_uid), answered by standin.WeiboService.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;
import standin.WeiboService;

public class AccountAPI extends WeiboAPI {
	public AccountAPI(Oauth2AccessToken t) { super(t); }

	public void getUid(RequestListener l) { answer(l, () -> WeiboService.uid(t)); }
}
