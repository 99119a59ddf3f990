/*
 * Passes the result of a metadata load for one captured audio item back to the owning screen,
 * which shows it as track info.
 */
package plato.quotes.dubapps;

final class TrackInfoResultListener implements MetadataLoadTask.ResultListener {
	final Podcast_1586633445_661e46bb34 owner;
	final AudioItem val$item;
	
	TrackInfoResultListener(Podcast_1586633445_661e46bb34 podcast_1586633445_661e46bb34, AudioItem audioitem) {
		this.owner = podcast_1586633445_661e46bb34;
		this.val$item = audioitem;
	}

	@Override
	public final void onStatus(String s, int i) {
		// Only status codes -3 and -1 store the string on the owner, and every other code is
		// ignored.
		if (i == -3 || i == -1) {
			owner.lastBadHtml = s;
	   	}
	}

	@Override
	public final void onResult(AudioItemResult itemResult) {
		owner.showTrackInfo(val$item, itemResult);
	}
}
