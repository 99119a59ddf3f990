/*
 * Closes dialog 3 and shows a long toast, using the activity as its context, saying track info
 * could not be obtained.
 */
package plato.quotes.dubapps;

import android.widget.Toast;

final class Podcast31730$18 implements Runnable {
  final /* synthetic */ Podcast31730 podcast;

  Podcast31730$18(final Podcast31730 outer) {
    podcast = outer;
  }

  @Override
  public final void run() {
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
