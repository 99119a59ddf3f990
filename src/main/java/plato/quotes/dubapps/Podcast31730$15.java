/*
 * Passes the result of a track-info lookup for one audio item back to Podcast31730, which shows it
 * for that item.
 */
package plato.quotes.dubapps;

final class Podcast31730$15 implements TrackInfoLoader.ResultListener {
  final /* synthetic */ Podcast31730 podcast;
  final /* synthetic */ AudioItem item;

  Podcast31730$15(final Podcast31730 outer,
      final AudioItem audioItem) {
    podcast = outer;
    item = audioItem;
  }

  @Override
  public final void onLoadError(String content, int errorCode) {
    // Only error codes -3 and -1 keep the returned content in lastBadHtml. Any other error is
    // ignored.
    if ((errorCode == -3) || (errorCode == -1))
      podcast.lastBadHtml = content;
  }

  @Override
  public final void onResult(TrackInfo trackInfo) {
    podcast.showTrackInfo(item, trackInfo);
  }
}
