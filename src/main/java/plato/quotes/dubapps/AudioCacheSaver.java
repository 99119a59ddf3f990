/*
 * Runs one request at a time on the IntentService worker thread. It looks up the map
 * AudioCacheService has registered under the requested file name, writes it to that file, and then
 * broadcasts SAVED or ERROR locally with the file name. Because it only writes a map that is
 * already registered, the map has to be registered before the save is requested.
 */
package plato.quotes.dubapps;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map that AudioCacheService registered under a file name into that file,
 * and answers SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

	public static final String BROADCAST_SAVED = "plato.quotes.dubapps.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "plato.quotes.dubapps.AudioCacheSaver.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "plato.quotes.dubapps.extra.FILENAME";

	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification of the cache services started with startForegroundService. */
	static Notification createForegroundNotification(Context context) {
		// Also used by AudioCacheUpdater; each service shows it under its own NOTIFICATION_ID, 1
		// here and 2 there.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOnlyAlertOnce(true)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Called in onCreate, so the service is in the foreground before any intent is handled.
		startForeground(NOTIFICATION_ID, createForegroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// ERROR is the default, which covers both an unregistered file name and a failed write.
		String action = BROADCAST_ERROR;
		if (map != null) {
			try {
				map.writeFile(this, filename);
				action = BROADCAST_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
