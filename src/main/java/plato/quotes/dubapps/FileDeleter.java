/*
 * Deletes the given paths on a worker thread and reports one combined result to the optional
 * listener on the main thread.
 */
package plato.quotes.dubapps;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the listener on the main thread whether all were
 * deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface Listener {
		void onDeleteResult(boolean deleted);
	}

	private final Listener listener;

	public FileDeleter(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// &= does not short-circuit, so every path is still tried after a failure; with no
			// paths the result stays true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (listener != null) {
			listener.onDeleteResult(deleted);
		}
	}
}
