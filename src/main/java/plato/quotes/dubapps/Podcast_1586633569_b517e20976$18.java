/*
 * Runnable that closes dialog 3 and shows a long toast saying track info is unavailable.
 */
package plato.quotes.dubapps;

import android.widget.Toast;

final class Podcast_1586633569_b517e20976$18 implements Runnable {
	final Podcast_1586633569_b517e20976 outer;
	
	Podcast_1586633569_b517e20976$18(Podcast_1586633569_b517e20976 c) {
		outer = c;
	}
	@Override
	public final void run() {
		outer.removeDialog(3/*progressDialogID*/);
		// outer serves as the Context for the toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
