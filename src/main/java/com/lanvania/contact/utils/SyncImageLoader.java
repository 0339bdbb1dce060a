/*
 * Runs avatar loads on the shared thread pool and delivers the results on the main thread. While
 * the loader is locked, loadImage parks each job in a map keyed by list position, so a later
 * request for the same position replaces the earlier one. unlock then runs only the parked jobs
 * whose position lies within the range last given to setLoadLimit, and drops the rest. The image
 * tag makes sure a view that was reused for another url ignores a late result.
 */
package com.lanvania.contact.utils;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads list avatars off the UI thread, through a file copy. While a list scrolls the adapter
 * locks the loader: requests wait, and unlock() starts only those between the load limits.
 */
public class SyncImageLoader {
	/**
	 * Static, so all loaders share one main-thread handler.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Guarded by this, like locked, start and end.
	 */
	private final Map<Integer, Runnable> waiting = new HashMap<Integer, Runnable>();
	private boolean locked;
	/**
	 * Both start at 0, so before setLoadLimit is called, unlock runs only position 0.
	 */
	private int start, end;

	public interface OnImageLoadListener {
		void onImageLoad(Integer position, Drawable drawable, ImageView img);

		void onError(Integer position);
	}

	/**
	 * Calls the listener on the UI thread; onImageLoad only while img still waits for this url
	 * (its tag).
	 */
	public void loadImage(final String dir, final String name, final Integer position, final String url,
			final OnImageLoadListener listener, final ImageView img) {
		img.setTag(url);
		Runnable job = new Runnable() {
			@Override
			public void run() {
				try {
					final Drawable d = loadImageFromUrl(dir, name, position, url);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// A reused view that is now tagged with another url skips this result.
							if (url.equals(img.getTag())) {
								listener.onImageLoad(position, d, img);
							}
						}
					});
				} catch (IOException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Errors are reported whatever the view's tag now holds.
							listener.onError(position);
						}
					});
				}
			}
		};
		// Checking and parking under the monitor keeps unlock from running between the check and
		// the put.
		synchronized (this) {
			if (locked) {
				waiting.put(position, job);
				return;
			}
		}
		ThreadPoolUtils.execute(job);
	}

	public synchronized void setLoadLimit(int start, int end) {
		// A reversed range such as (5, 3) is ignored, and the old limits stay.
		if (start <= end) {
			this.start = start;
			this.end = end;
		}
	}

	public synchronized void lock() {
		locked = true;
	}

	public synchronized void unlock() {
		locked = false;
		for (Map.Entry<Integer, Runnable> e : waiting.entrySet()) {
			// e.g. with limits 10 to 20 and positions 12 and 25 parked, 12 runs and 25 is dropped
			// by the clear below.
			if (e.getKey() >= start && e.getKey() <= end) {
				ThreadPoolUtils.execute(e.getValue());
			}
		}
		waiting.clear();
	}

	/**
	 * The picture at url, kept as the file dir/name.jpg on the external storage; a file already
	 * there is used without downloading.
	 */
	public static Drawable loadImageFromUrl(String dir, String name, int position, String url) throws IOException {
		File file = new File(new File(Environment.getExternalStorageDirectory(), dir), name + ".jpg");
		// A file left by an earlier load is reused, so the url is not fetched again for the same
		// name.
		if (!file.exists() && !FileOperator.downWeiboUserImg(url, file.getPath())) {
			throw new IOException("cannot load " + url);
		}
		Drawable d = Drawable.createFromPath(file.getPath());
		if (d == null) {
			// Deleting a file that does not decode lets the next call download it again.
			file.delete();
			throw new IOException("not a picture: " + url);
		}
		return d;
	}
}
