/*
 * Subclasses supply doInBackground; this base keeps the listener and calls it from onPostExecute,
 * which AsyncTask runs on the main thread.
 */
package plato.quotes.dubapps;

import android.os.AsyncTask;

/**
 * Finds out what is playing on a track in the background and hands the result to the listener on
 * the main thread; null means it could not be found. A cancelled task delivers nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, AudioItemResult> {

	public interface Listener {
		void onResult(AudioItemResult result);
	}

	/**
	 * Must be non-null, as onPostExecute calls it without a check.
	 */
	private final Listener listener;

	protected TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(AudioItemResult result) {
		listener.onResult(result);
	}
}
