// Stands in for afinal's FinalBitmap: shows a picture from an http(s) or file URL in an ImageView,
// loaded off the UI thread, with loading/fail images, a memory cache and a disk cache.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread count, memory cache size and disk path take effect only in init, which display runs on
 * first use if it was not called. Each display records its URL for the view in want, and a
 * finished load is shown only if that view still wants the same URL, so a reused view keeps its
 * latest picture. A failed load is logged, gives null and shows the fail image when one is set.
 */
public class FinalBitmap {
	private int threads = 3, loading, fail, memMb = 1;
	private String diskPath;
	private File disk;
	private ExecutorService pool;
	private LruCache<String, Bitmap> mem;
	private final Map<ImageView, String> want = Collections.synchronizedMap(new WeakHashMap<>());
	private final Handler main = new Handler(Looper.getMainLooper());

	public FinalBitmap(Context c) {}

	public void configBitmapLoadThreadSize(int n) { threads = Math.max(1, n); }
	public void configDiskCachePath(String p) { diskPath = p; }
	public void configLoadfailImage(int resId) { fail = resId; }
	public void configLoadingImage(int resId) { loading = resId; }
	/** Size in MB. */
	public void configMemoryCacheSize(int mb) { memMb = Math.max(1, mb); }

	public void init() {
		pool = Executors.newFixedThreadPool(threads, r -> {
			Thread t = new Thread(r, "FinalBitmap");
			t.setDaemon(true);
			return t;
		});
		mem = new LruCache<String, Bitmap>(memMb << 20) {
			@Override
			protected int sizeOf(String k, Bitmap b) { return b.getByteCount(); }
		};
		if (diskPath != null) {
			File d = new File(diskPath);
			d.mkdirs();
			disk = d.isDirectory() && d.canWrite() ? d : null;
		}
	}

	public void display(ImageView v, String url) {
		if (v == null) return;
		if (pool == null) init();
		String key = String.valueOf(url);
		want.put(v, key);
		Bitmap b = mem.get(key);
		if (b != null) {
			v.setImageBitmap(b);
			return;
		}
		if (loading != 0) v.setImageResource(loading);
		pool.execute(() -> {
			Bitmap r = load(url);
			if (r != null) mem.put(key, r);
			main.post(() -> {
				if (!key.equals(want.get(v))) return;
				if (r != null) v.setImageBitmap(r);
				else if (fail != 0) v.setImageResource(fail);
			});
		});
	}

	private Bitmap load(String url) {
		try {
			if (!url.startsWith("http:") && !url.startsWith("https:"))
				return BitmapFactory.decodeFile(url.startsWith("file:") ? new URI(url).getPath() : url);
			File f = disk == null ? null : new File(disk, Integer.toHexString(url.hashCode()));
			if (f != null && f.isFile()) return BitmapFactory.decodeFile(f.getPath());
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(20000);
			byte[] d;
			try (InputStream in = c.getInputStream()) {
				d = in.readAllBytes();
			} finally {
				c.disconnect();
			}
			Bitmap b = BitmapFactory.decodeByteArray(d, 0, d.length);
			if (b != null && f != null) try {
				Files.write(f.toPath(), d);
			} catch (Exception e) {}
			return b;
		} catch (Exception e) {
			Log.w("FinalBitmap", "cannot load " + url + ": " + e);
			return null;
		}
	}
}
