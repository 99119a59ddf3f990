/*
 * Fills the owner's track info fields from the captured item and any loaded metadata, then shows
 * dialog 2 and logs an analytics event.
 */
package plato.quotes.dubapps;

final class TrackInfoMetadataCallback implements MetadataCallback {
	final Podcast_1586633445_661e46bb34 owner;
	final AudioItem val$item;
	
	TrackInfoMetadataCallback(Podcast_1586633445_661e46bb34 podcast_1586633445_661e46bb34, AudioItem audioitem) {
		this.owner = podcast_1586633445_661e46bb34;
		this.val$item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = val$item.title;
		// Null metadata leaves artist, album and year as empty strings, so the dialog still opens
		// with the title and description.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		owner.bindTrackInfoFields();
		owner.showingTrackInfo = true;
		// State is reset after the fields are bound here, while the error task resets before
		// setting them.
		owner.resetTrackInfoState();
		owner.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
