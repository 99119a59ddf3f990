/*
 * Runs one request at a time on the IntentService worker thread. It records a finished download in
 * a cache file that is not the live one: it uses the registered map if there is one, otherwise the
 * map read from the file, otherwise a new empty map. It then writes the file and broadcasts SAVED
 * or ERROR with every extra of the request copied into the reply.
 */
package plato.quotes.dubapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a track (KEY) downloaded at PATH in a cache file that is not the live one
 * (AUDIO_CACHE_FILENAME): in its registered map if there is one, else in the file's map, and
 * writes the file. Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public static final String BROADCAST_SAVED = "plato.quotes.dubapps.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "plato.quotes.dubapps.AudioCacheUpdater.broadcast.ERROR";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "plato.quotes.dubapps.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "plato.quotes.dubapps.extra.KEY";
	public static final String EXTRA_PATH = "plato.quotes.dubapps.extra.PATH";

	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, AudioCacheSaver.createForegroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String action = BROADCAST_ERROR;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			// A map read here, or created new, is not registered, so the change reaches only the
			// file.
			if (map == null) {
				try {
					map = AudioCacheMap.readFile(this, filename);
				} catch (FileNotFoundException e) {
					// A missing cache file starts a new map of the default size instead of failing
					// the request.
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// Path, availability and state are all set before the single write, so the file holds
			// all three or none of them.
			map.setPath(key, path);
			map.setAvailable(key, true);
			// A map read from the file has no status listener, so this call only records the
			// state.
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.writeFile(this, filename);
			action = BROADCAST_SAVED;
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back to the cache service.
		reply.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
