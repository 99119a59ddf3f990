/*
 * Callback that fills the outer screen's track fields from loaded metadata and the item's own
 * title and description, then shows the track info dialog.
 */
package plato.quotes.dubapps;

final class Podcast_1586633569_b517e20976$16 implements MetadataCallback {
	final Podcast_1586633569_b517e20976 outer;
	final AudioItem item;
	
	Podcast_1586633569_b517e20976$16(Podcast_1586633569_b517e20976 c, AudioItem i) {
		outer = c;
		item = i;
	}
	@Override
	public final void onMetadataLoaded (TrackMetadata metadata) {
		// Dialog 3 is removed first so that it is closed before dialog 2 opens.
		outer.removeDialog(3/*progressDialogID*/);
		
		outer.clearTrackInfo();
		
		outer.trackTitle = item.title;
		
		if (metadata != null) {
			outer.trackArtist = metadata.artist;
			outer.trackAlbum = metadata.album;
			outer.trackYear = metadata.year;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		
		outer.refreshTrackInfo();
		
		outer.trackInfoShowing=true;
		outer.updateTrackInfoDialog();
		outer.showDialog(2/*trackInfoDialogID*/);
		
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
