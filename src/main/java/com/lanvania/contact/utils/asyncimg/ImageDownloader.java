/*
 * A process-wide singleton keeps up to 40 bitmaps in an LRU cache. It serves a picture from that
 * cache, or else downloads and decodes it on the shared pool and posts it to the view on the main
 * thread. The view's tag names the url that view wants now, and a finished load is shown only if
 * the tag still matches.
 */
package com.lanvania.contact.utils.asyncimg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.lanvania.contact.utils.DebugUtil;
import com.lanvania.contact.utils.ThreadPoolUtils;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads pictures off the UI thread and sets them on their views. The last pictures stay in
 * memory. A failed load leaves the view as it was.
 */
public class ImageDownloader {
	private static ImageDownloader instance;
	/**
	 * The default sizeOf counts each entry as 1, so the limit is 40 bitmaps, whatever their size.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(40);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized ImageDownloader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageDownloader();
		}
		return instance;
	}

	/**
	 * The view keeps url as its tag, so a view reused for another url meanwhile is left alone.
	 */
	public void download(final String url, final ImageView view) {
		view.setTag(url);
		// A null url skips the cache. The download then fails in new URL, and the failure is
		// logged.
		Bitmap cached = url == null ? null : cache.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = null;
				try (InputStream in = new URL(url).openStream()) {
					// decodeStream returns null for data that is not a picture, which also leaves
					// the view as it was.
					bmp = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					DebugUtil.debug("image failed: " + url + " " + e);
				}
				if (bmp != null) {
					// The cache is filled from the worker thread, before the post to the main
					// thread.
					cache.put(url, bmp);
					final Bitmap b = bmp;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (url.equals(view.getTag())) {
								view.setImageBitmap(b);
							}
						}
					});
				}
			}
		});
	}
}
