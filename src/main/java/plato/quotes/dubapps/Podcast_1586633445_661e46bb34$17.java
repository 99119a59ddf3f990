/*
 * Shows the track info dialog with only the captured item's title and description, blanking
 * artist, album, year and shoutcast, and logs an error event.
 */
package plato.quotes.dubapps;

final class TrackInfoErrorTask implements Runnable {
	final Podcast_1586633445_661e46bb34 owner;
	final AudioItem val$item;
	
	TrackInfoErrorTask(Podcast_1586633445_661e46bb34 podcast_1586633445_661e46bb34, AudioItem audioitem) {
		this.owner = podcast_1586633445_661e46bb34;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// The reset runs before the fields are assigned, so it cannot clear the values set below.
		owner.resetTrackInfoState();
		owner.trackInfoTitle = val$item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		owner.bindTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
