/*
 * On the AsyncTask background thread, doInBackground opens the first URI with the Icy-MetaData
 * request header, reads the bitrate header, skips one interval of audio and parses the first
 * metadata block. The result goes back through TrackInfoTask to the listener.
 */
package plato.quotes.dubapps;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the title a stream is playing from its ICY metadata: the server interleaves a metadata
 * block ("StreamTitle='...';") after every icy-metaint bytes of audio.
 */
public class UrlInfoTask extends TrackInfoTask<String> {

	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

	public UrlInfoTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected AudioItemResult doInBackground(String... uris) {
		try {
			HttpURLConnection connection = HttpHelper.openConnection(uris[0], null,
					Collections.singletonMap("Icy-MetaData", "1"), 10000, 10000);
			try {
				AudioItemResult result = new AudioItemResult();
				result.status = 1;
				String bitrate = connection.getHeaderField("icy-br");
				if (bitrate != null) {
					// "128,128" gives 128; a non-numeric value throws NumberFormatException and
					// the task yields null.
					result.bitrate = Integer.parseInt(bitrate.split(",")[0].trim());
				}
				String metaInterval = connection.getHeaderField("icy-metaint");
				if (metaInterval != null) {
					DataInputStream in = new DataInputStream(connection.getInputStream());
					// Skips exactly one interval of audio bytes, e.g. 16000, to reach the first
					// metadata block.
					in.readFully(new byte[Integer.parseInt(metaInterval.trim())]);
					// The length byte counts 16-byte units: 2 gives 32 bytes, and 0 gives an empty
					// block and no title.
					byte[] metadata = new byte[in.readUnsignedByte() * 16];
					in.readFully(metadata);
					// The lazy group stops at the first "';".
					Matcher matcher = STREAM_TITLE.matcher(new String(metadata, "UTF-8"));
					if (matcher.find()) {
						result.songTitle = matcher.group(1);
					}
				}
				return result;
			} finally {
				connection.disconnect();
			}
		} catch (IOException | NumberFormatException e) {
			return null;
		}
	}
}
