// Replacement for the afinal library (not served by any registry): loads images from URLs on background threads
// into ImageViews (or a View's background) on the main thread, with a memory cache keyed by URL.
package com.telririo.vbuluo.utils.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FinalBitmap {
	private final Context context;
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/** The URL each view should show last, so that a recycled row never gets an older image. */
	private final Map<View, String> wanted = new WeakHashMap<View, String>();
	private int threadSize = 3;
	private String diskCachePath; // stored only: every image is fetched again after a restart
	private ExecutorService pool;

	private FinalBitmap(Context context) {
		this.context = context.getApplicationContext();
	}

	public static FinalBitmap create(Context context) {
		return new FinalBitmap(context);
	}

	/** Takes effect while no load has started since create or onDestroy. */
	public FinalBitmap configBitmapLoadThreadSize(int size) {
		if (size > 0) threadSize = size;
		return this;
	}

	public FinalBitmap configDiskCachePath(String path) {
		diskCachePath = path;
		return this;
	}

	public void display(View view, String url) {
		display(view, url, null, null);
	}

	public void display(final View view, final String url, Bitmap loadingBitmap, final Bitmap loadFailBitmap) {
		if (view == null) return;
		Bitmap cached = url == null ? null : cache.get(url);
		synchronized (wanted) {
			wanted.put(view, url);
		}
		if (cached != null || url == null || url.length() == 0) {
			set(view, cached != null ? cached : loadFailBitmap);
			return;
		}
		if (loadingBitmap != null) set(view, loadingBitmap);
		final Handler main = new Handler(Looper.getMainLooper());
		executor().execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = load(url);
				if (bitmap != null) cache.put(url, bitmap);
				main.post(new Runnable() {
					public void run() {
						synchronized (wanted) {
							if (!url.equals(wanted.get(view))) return;
						}
						if (bitmap != null) set(view, bitmap);
						else if (loadFailBitmap != null) set(view, loadFailBitmap);
					}
				});
			}
		});
	}

	/**
	 * Empties only the memory cache, whereas afinal's clearCache also clears its disk cache, which
	 * this class never writes.
	 */
	public void clearCache() {
		cache.evictAll();
	}

	public synchronized void onDestroy() {
		if (pool != null) pool.shutdownNow();
		pool = null;
		cache.evictAll();
	}

	private synchronized ExecutorService executor() {
		if (pool == null) pool = Executors.newFixedThreadPool(threadSize, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "FinalBitmap");
				t.setDaemon(true);
				return t;
			}
		});
		return pool;
	}

	private static Bitmap load(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				conn.setConnectTimeout(10 * 1000);
				conn.setReadTimeout(10 * 1000);
				if (conn.getResponseCode() >= 300) return null;
				InputStream in = conn.getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}

	private void set(View view, Bitmap bitmap) {
		if (bitmap == null) return;
		if (view instanceof ImageView) ((ImageView) view).setImageBitmap(bitmap);
		else view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
	}
}
