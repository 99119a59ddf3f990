/*
 * Fills Podcast31730's track fields for one audio item from a MediaMetadata result, then replaces
 * dialog 3 with the track-info dialog 2 and logs an analytics event.
 */
package plato.quotes.dubapps;

final class Podcast31730$16 implements MetadataCallback {
  final /* synthetic */ Podcast31730 podcast;
  final /* synthetic */ AudioItem item;

  Podcast31730$16(final Podcast31730 outer,
      final AudioItem audioItem) {
    podcast = outer;
    item = audioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    podcast.removeDialog(3);
    podcast.clearTrackFields();
    podcast.trackTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings.
    if (metadata != null) {
      podcast.trackArtist = metadata.artist;
      podcast.trackAlbum = metadata.album;
      podcast.trackYear = metadata.year;
    } else {
      podcast.trackArtist = "";
      podcast.trackAlbum = "";
      podcast.trackYear = "";
    }
    podcast.trackShoutcast = "";
    podcast.trackDescription = item.description;
    // The views are refreshed before showingTrackInfo is set, and updateTrackDisplay runs only
    // after it.
    podcast.refreshTrackViews();
    podcast.showingTrackInfo = true;
    podcast.updateTrackDisplay();
    podcast.showDialog(2);
    Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
  }
}
