package plato.quotes.dubapps;

final class TrackInfoCallback implements MetadataCallback
{
	final AudioItem item;
	final Podcast_1586633406_f797c824fa outer;
	
	TrackInfoCallback(Podcast_1586633406_f797c824fa outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// Remove the progress dialog, if it's up
		outer.removeDialog(3);
		
		// State is cleared first so fields not set below do not carry over from the previous
		// track.
		outer.clearTrackInfoState();
		outer.trackInfoTitle = item.title;
		if (metadata != null)
		{
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		}
		else
		{
			// Null metadata still shows the dialog, with empty artist, album and year.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfoViews();
		
		outer.showingTrackInfo = true;
		
		// Hide the loading view if it's visible
		outer.hideTrackInfoLoading();
		
		// Show the track info dialog
		outer.showDialog(2);
		
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
} // end class TrackInfoCallback
