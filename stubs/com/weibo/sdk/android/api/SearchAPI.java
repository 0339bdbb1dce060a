// Stands in for the Weibo SDK's SearchAPI (search suggestions of users), answered by standin.WeiboService.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;
import standin.WeiboService;

public class SearchAPI extends WeiboAPI {
	public SearchAPI(Oauth2AccessToken t) { super(t); }

	public void users(String q, int count, RequestListener l) { answer(l, () -> WeiboService.search(t, q, count)); }
}
