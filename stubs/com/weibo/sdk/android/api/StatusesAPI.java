// Stands in for the Weibo SDK's StatusesAPI (user_timeline, update, upload), answered by
// standin.WeiboService.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;
import java.io.File;
import java.io.FileNotFoundException;
import standin.WeiboService;

public class StatusesAPI extends WeiboAPI {
	public StatusesAPI(Oauth2AccessToken t) { super(t); }

	public void userTimeline(long uid, long since_id, long max_id, int count, int page, boolean base_app,
			FEATURE feature, boolean trim_user, RequestListener l) {
		answer(l, () -> WeiboService.userTimeline(t, uid, since_id, max_id, count, page, feature, trim_user));
	}

	/**
	 * lat and lon, like base_app above, are ignored here; the SDK sends them as request
	 * parameters.
	 */
	public void update(String content, String lat, String lon, RequestListener l) {
		answer(l, () -> WeiboService.post(t, content, null));
	}

	/** The picture must be a readable file; it is kept as a file: URL. */
	public void upload(String content, String file, String lat, String lon, RequestListener l) {
		File f = file == null ? null : new File(file);
		if (f == null || !f.canRead()) l.onIOException(new FileNotFoundException(file));
		else answer(l, () -> WeiboService.post(t, content, f.toURI().toString()));
	}
}
