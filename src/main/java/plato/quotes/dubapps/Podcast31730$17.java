/*
 * Fallback that opens the track-info dialog with only the item's title and description, leaves the
 * other fields empty, and logs the event under the AssetFileDescriptor error label.
 */
package plato.quotes.dubapps;

final class Podcast31730$17 implements Runnable {
  final /* synthetic */ Podcast31730 podcast;
  final /* synthetic */ AudioItem item;

  Podcast31730$17(final Podcast31730 outer,
      final AudioItem audioItem) {
    podcast = outer;
    item = audioItem;
  }

  @Override
  public final void run() {
    podcast.removeDialog(3);
    podcast.clearTrackFields();
    // Unlike the metadata callback, updateTrackDisplay runs here before the fields are filled and
    // before showingTrackInfo is set.
    podcast.updateTrackDisplay();
    podcast.trackTitle = item.title;
    podcast.trackArtist = "";
    podcast.trackAlbum = "";
    podcast.trackYear = "";
    podcast.trackShoutcast = "";
    podcast.trackDescription = item.description;
    podcast.refreshTrackViews();
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
    Analytics.trackEvent("Podcast", "Show Track Info",
      "Error (AssetFileDescriptor)");
  }
}
