/*
 * Holds one track's cache record as plain public fields, and maps each CacheState to the string
 * resource of its status text.
 */
package plato.quotes.dubapps;

import android.content.Context;

/**
 * What the audio cache knows of one track: the file it was downloaded to (a name in the cache
 * directory), whether that file is there, its state and the stored playback position.
 */
public class CacheItem {

	public enum CacheState {
		/**
		 * 0 stands for no resource, which getLabel turns into an empty string instead of calling
		 * getString.
		 */
		NONE(0),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		READY(R.string.status_ready),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped),
		STREAMING(R.string.status_streaming);

		private final int labelRes;

		CacheState(int labelRes) {
			this.labelRes = labelRes;
		}

		/** The status text shown for this state; empty for NONE. */
		public String getLabel(Context context) {
			return labelRes != 0 ? context.getString(labelRes) : "";
		}
	}

	public String fileName = "";
	public boolean available;
	public CacheState state = CacheState.NONE;
	/** The stored playback position in ms, -1 = none. */
	public int size = -1;

	/**
	 * Returns a record with the defaults above: no file name, not available, state NONE and no
	 * stored position.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
