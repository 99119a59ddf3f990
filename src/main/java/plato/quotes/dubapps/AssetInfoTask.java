/*
 * Opens a bundled track through its asset descriptor and reads the title and bitrate tags,
 * returning null when the file cannot be read.
 */
package plato.quotes.dubapps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title and bitrate tags of a bundled track.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetInfoTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected AudioItemResult doInBackground(AssetFileDescriptor... assets) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is read; the offset and length restrict reading to the
			// track inside the packed asset.
			retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
			AudioItemResult result = new AudioItemResult();
			result.songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			if (bitrate != null) {
				// The tag is given in bit/s, so "128000" becomes 128 kbit/s; a tag that is not a
				// number throws and is handled by the catch below.
				result.bitrate = Integer.parseInt(bitrate) / 1000;
			}
			return result;
		} catch (RuntimeException e) {
			// A bad source or an unparsable tag gives null rather than a partial result.
			return null;
		} finally {
			try {
				// The retriever is released and the descriptor closed on every path, including the
				// null return.
				retriever.release();
				assets[0].close();
			} catch (IOException e) {
				// both are done with; nothing more to free
			}
		}
	}
}
