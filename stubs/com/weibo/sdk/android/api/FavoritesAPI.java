// Stands in for the Weibo SDK's FavoritesAPI (favorites/create), answered by standin.WeiboService.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;
import standin.WeiboService;

public class FavoritesAPI extends WeiboAPI {
	public FavoritesAPI(Oauth2AccessToken t) { super(t); }

	public void create(long id, RequestListener l) { answer(l, () -> WeiboService.favourite(t, id)); }
}
