/*
 * Closes dialog 3 and shows a long toast, with the activity as context, saying the track info
 * could not be obtained.
 */
package plato.quotes.dubapps;

import android.widget.Toast;

final class Podcast_1585851976_c394e77a76$18 implements Runnable {
  final /* synthetic */ Podcast_1585851976_c394e77a76 podcast;

  Podcast_1585851976_c394e77a76$18(final Podcast_1585851976_c394e77a76 outer) {
    podcast = outer;
  }

  @Override
  public final void run() {
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
