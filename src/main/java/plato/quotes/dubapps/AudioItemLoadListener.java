/*
 * Forwards the metadata load callbacks for one audio item to outer: status messages with code -3
 * or -1 are stored in outer.lastBadHtml, and results go to showTrackInfo.
 */
package plato.quotes.dubapps;

final class AudioItemLoadListener implements MetadataLoadTask.ResultListener
{
	final AudioItem item;
	final Podcast_1586633406_f797c824fa outer;
	
	AudioItemLoadListener(Podcast_1586633406_f797c824fa outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onStatus(String message, int responseCode)
	{
		// Only remember the message for these two error codes
		if (responseCode == -3 || responseCode == -1)
		{
			outer.lastBadHtml = message;
		}
	}
	
	
	@Override
	public final void onResult(AudioItemResult audioItemResult)
	{
		// Passes the item stored at construction, so the result stays paired with the track it was
		// requested for.
		outer.showTrackInfo(item, audioItemResult);
	}
} // end class AudioItemLoadListener
