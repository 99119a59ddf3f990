/*
 * Fallback Runnable that opens the track-info dialog with only the item's title and description
 * filled in and logs it under the AssetFileDescriptor error label.
 */
package plato.quotes.dubapps;

final class Podcast_1585851976_c394e77a76$17 implements Runnable {
  final /* synthetic */ Podcast_1585851976_c394e77a76 podcast;
  final /* synthetic */ AudioItem item;

  Podcast_1585851976_c394e77a76$17(final Podcast_1585851976_c394e77a76 outer,
      final AudioItem audioItem) {
    podcast = outer;
    item = audioItem;
  }

  @Override
  public final void run() {
    podcast.removeDialog(3);
    podcast.clearTrackFields();
    // Here updateTrackDisplay runs before the fields are set and before showingTrackInfo becomes
    // true, the reverse of the metadata callback's order.
    podcast.updateTrackDisplay();
    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.refreshTrackViews();
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
    Analytics.trackEvent("Podcast", "Show Track Info",
            "Error (AssetFileDescriptor)");
  }
}
