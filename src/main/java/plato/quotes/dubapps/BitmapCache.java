/*
 * Keeps one process-wide LRU cache of decoded asset images, counted in bytes. A miss in getBitmap
 * runs the caller's BitmapLoadTask, which later calls put to fill the cache.
 */
package plato.quotes.dubapps;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * The app's one memory cache of decoded asset images, keyed by asset path and sized to an eighth
 * of the app's memory class. A miss starts the given task, which decodes the image off the main
 * thread, stores it here and shows it.
 */
public final class BitmapCache {

	/**
	 * Built lazily by the first getInstance call.
	 */
	private static BitmapCache instance;

	private final LruCache<String, BitmapDrawable> cache;

	private BitmapCache(int maxBytes) {
		cache = new LruCache<String, BitmapDrawable>(maxBytes) {
			@Override
			protected int sizeOf(String path, BitmapDrawable drawable) {
				// Counting bytes keeps the limit in the same unit as maxBytes; without this
				// override LruCache would count each entry as 1.
				return drawable.getBitmap().getByteCount();
			}
		};
	}

	public static synchronized BitmapCache getInstance(Context context) {
		if (instance == null) {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// With a memory class of 64 (MB), the limit is 64 * 1024 * 1024 / 8 = 8388608 bytes.
			instance = new BitmapCache(activityManager.getMemoryClass() * 1024 * 1024 / 8);
		}
		return instance;
	}

	/**
	 * Returns the cached image of the asset at path, or null after starting the task to load it.
	 */
	public BitmapDrawable getBitmap(String path, BitmapLoadTask task) {
		BitmapDrawable drawable = cache.get(path);
		if (drawable == null && task != null) {
			task.execute(this);
		}
		return drawable;
	}

	void put(String path, BitmapDrawable drawable) {
		cache.put(path, drawable);
	}
}
