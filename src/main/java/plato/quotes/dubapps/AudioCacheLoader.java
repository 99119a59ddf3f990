/*
 * Runs one request at a time on the IntentService worker thread. It loads a cache file into a map,
 * puts the map in AudioCacheService's registry, and then broadcasts the outcome locally. The reply
 * always carries the file name and echoes the request's MERGE_AND_DELETE flag unchanged, so the
 * receiver knows which map arrived and what to do with it.
 */
package plato.quotes.dubapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file, registers its map with AudioCacheService under the file name, and
 * answers LOADED, FILE_NOT_FOUND or ERROR with the file name and the MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

	public static final String BROADCAST_LOADED = "plato.quotes.dubapps.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "plato.quotes.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_ERROR = "plato.quotes.dubapps.AudioCacheLoader.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "plato.quotes.dubapps.extra.FILENAME";
	public static final String EXTRA_MERGE_AND_DELETE = "plato.quotes.dubapps.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String action;
		try {
			// Registered before LOADED goes out, since the service takes the map from the registry.
			AudioCacheService.putCacheMap(filename, AudioCacheMap.readFile(this, filename));
			action = BROADCAST_LOADED;
		} catch (FileNotFoundException e) {
			// A missing file is its own outcome, separate from ERROR, so a first run with no cache
			// file can be told apart from a corrupt or unreadable one.
			action = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			// Nothing is registered on this path, because the exception is thrown before
			// putCacheMap runs.
			action = BROADCAST_ERROR;
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		// Defaults to false when the request does not carry the flag.
		reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
