package plato.quotes.dubapps;

final class TrackInfoErrorRunnable implements Runnable
{
	final AudioItem item;
	final Podcast_1586633406_f797c824fa outer;
	
	TrackInfoErrorRunnable(Podcast_1586633406_f797c824fa outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Remove the progress dialog, if it's up
		outer.removeDialog(3);
		// Same fields as the metadata path, all empty except title and description, so the dialog
		// shows what the item itself holds.
		outer.clearTrackInfoState();
		
		// Hide the loading view if it's visible
		outer.hideTrackInfoLoading();
		
		// Setup the track info for the standard track info dialog
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		// Fill in those views
		outer.updateTrackInfoViews();
		
		// Show the track info dialog
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		
		// The analytics label separates this fallback from the MediaMetadata path.
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
} // end class TrackInfoErrorRunnable
