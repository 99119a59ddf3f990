/*
 * Runnable that removes dialog 3 from outer, then shows a long toast saying track info could not
 * be obtained.
 */
package plato.quotes.dubapps;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	
	final Podcast_1586633406_f797c824fa outer;
	
	UnableToGetTrackInfoRunnable(Podcast_1586633406_f797c824fa outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		// Remove the progress dialog, if it's up
		outer.removeDialog(3);
		// outer serves as the Context for the toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
