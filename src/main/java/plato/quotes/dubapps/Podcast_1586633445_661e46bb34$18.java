/*
 * Dismisses dialog 3 and shows a toast saying track info is unavailable.
 */
package plato.quotes.dubapps;

import android.widget.Toast;

final class ToastErrorTask implements Runnable {
	final Podcast_1586633445_661e46bb34 owner;
	
	ToastErrorTask(Podcast_1586633445_661e46bb34 podcast_1586633445_661e46bb34) {
		this.owner = podcast_1586633445_661e46bb34;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The literal 1 matches Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
