/*
 * Runs each request on IntentService's worker thread. onHandleIntent picks the public folder from
 * the sound type, copies the track there through open and copy, registers the copy in the media
 * store with flags for that type, and sets it as the default. Every request ends with one local
 * broadcast naming the outcome.
 */
package plato.quotes.dubapps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track (bundled, local or remote) to the shared ringtones, notifications or alarms
 * folder, adds it to the media store and makes it the default sound of that type. Answers
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "plato.quotes.dubapps.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type counts as a ringtone, and any value other than the alarm or notification
		// constants goes to the ringtones folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless the media store insert succeeds and the default is set.
		String result = PREFIX + "ERROR";
		try {
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			// Named after the last segment of item.uri, e.g. "sounds/bell.mp3" gives "bell.mp3";
			// an existing file of that name is overwritten. A null segment throws
			// NullPointerException, which is caught below.
			File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			copy(open(item, folder), file);
			// Guessed from the file extension; unknown extensions are stored as audio/mpeg.
			String mimeType = URLConnection.guessContentTypeFromName(file.getName());
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getPath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
			if (sound != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
				result = PREFIX + "RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent reply = new Intent(result);
		// Receivers must list CATEGORY_DEFAULT in their filters, as an intent only matches filters
		// that hold all its categories.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// With folder "audio" and uri "bell.mp3" the asset read is "audio/bell.mp3"; a null or
			// empty folder reads from the assets root.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		if (item.isLocalFile()) {
			return new FileInputStream(Uri.parse(item.uri).getPath());
		}
		return HttpHelper.openConnection(item.uri, "audio/*", null, 15000, 30000).getInputStream();
	}

	private static void copy(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, read);
			}
		} finally {
			// Both streams are closed here, so the stream from open belongs to copy once passed
			// in.
			out.close();
			in.close();
		}
	}
}
