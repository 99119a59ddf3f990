/*
 * Sends the outcome of a track-info lookup for one audio item back to
 * Podcast_1585851976_c394e77a76. A result is shown for that item.
 */
package plato.quotes.dubapps;

final class Podcast_1585851976_c394e77a76$15 implements TrackInfoLoader.ResultListener {
  final /* synthetic */ Podcast_1585851976_c394e77a76 podcast;
  final /* synthetic */ AudioItem item;

  Podcast_1585851976_c394e77a76$15(final Podcast_1585851976_c394e77a76 outer,
      final AudioItem audioItem) {
    podcast = outer;
    item = audioItem;
  }

  @Override
  public final void onLoadError(final String content, final int errorCode) {
    // Only error codes -3 and -1 store the content in lastBadHtml. Other codes are dropped
    // silently.
    if ((errorCode == -3) || (errorCode == -1))
      podcast.lastBadHtml = content;
  }

  @Override
  public final void onResult(final TrackInfo trackInfo) {
    podcast.showTrackInfo(item, trackInfo);
  }
}
