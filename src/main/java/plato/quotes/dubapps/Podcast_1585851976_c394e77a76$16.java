/*
 * Fills the activity's trackInfo fields for one audio item from a MediaMetadata result, then swaps
 * dialog 3 for track-info dialog 2 and logs an analytics event.
 */
package plato.quotes.dubapps;

final class Podcast_1585851976_c394e77a76$16 implements MetadataCallback {
  final /* synthetic */ Podcast_1585851976_c394e77a76 podcast;
  final /* synthetic */ AudioItem item;

  Podcast_1585851976_c394e77a76$16(final Podcast_1585851976_c394e77a76 outer,
      final AudioItem audioItem) {
    podcast = outer;
    item = audioItem;
  }

  @Override
  public final void onMetadata(final TrackMetadata metadata) {
    podcast.removeDialog(3);
    podcast.clearTrackFields();
    podcast.trackInfoTitle = item.title;
    // With a null result, artist, album and year become empty strings, and the dialog still opens
    // with the title and description.
    if (metadata != null) {
      podcast.trackInfoArtist = metadata.artist;
      podcast.trackInfoAlbum = metadata.album;
      podcast.trackInfoYear = metadata.year;
    } else {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    // The views refresh before showingTrackInfo is set to true, and updateTrackDisplay is called
    // only after that flag changes.
    podcast.refreshTrackViews();
    podcast.showingTrackInfo = true;
    podcast.updateTrackDisplay();
    podcast.showDialog(2);
    Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
  }
}
