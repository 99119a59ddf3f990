/*
 * Runnable that shows the track info dialog with only the item's title and description, leaving
 * artist, album, year and shoutcast empty.
 */
package plato.quotes.dubapps;

final class Podcast_1586633569_b517e20976$17 implements Runnable {
	final Podcast_1586633569_b517e20976 outer;
	final AudioItem item;
	
	Podcast_1586633569_b517e20976$17(Podcast_1586633569_b517e20976 c, AudioItem i) {
		outer = c;
		item = i;
	}
	@Override
	public final void run() {
		outer.removeDialog(3/*progressDialogID*/);
		
		outer.clearTrackInfo();
		// Unlike the metadata callback, this calls updateTrackInfoDialog before the fields are
		// set.
		outer.updateTrackInfoDialog();
		
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		
		outer.refreshTrackInfo();
		
		outer.trackInfoShowing=true;
		outer.showDialog(2/*trackInfoDialogID*/);
		
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");				
	}
}
