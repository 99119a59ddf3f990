/*
 * Fetches the stream server's 7.html page on a worker thread, strips its tags and parses the seven
 * comma-separated fields into an AudioItemResult; any read or number error gives null.
 */
package plato.quotes.dubapps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * Reads a SHOUTCAST live stream's status page, "7.html" at the stream's server:
 * "listeners,status,peak,max,unique,bitrate,song title".
 */
public class MetadataLoadTask extends TrackInfoTask<String> {

	public MetadataLoadTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected AudioItemResult doInBackground(String... streamUris) {
		try {
			URL stream = new URL(streamUris[0]);
			// Keeps the stream's protocol, host and port (-1, the default, when it names none) and
			// replaces its path with /7.html.
			String page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
			// SHOUTCAST answers the page to browsers only.
			HttpURLConnection connection = HttpHelper.openConnection(page, "text/html",
					Collections.singletonMap("User-Agent", "Mozilla/5.0"), 10000, 10000);
			String body;
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				// A cancelled task stops reading here and parses what it has.
				for (int read; (read = in.read(buffer)) != -1 && !isCancelled(); ) {
					bytes.write(buffer, 0, read);
				}
				// ISO-8859-1 maps each byte to one char, so no byte sequence can fail to decode.
				body = bytes.toString("ISO-8859-1");
			} finally {
				connection.disconnect();
			}
			// The limit of 7 leaves commas in the title intact: 12,1,40,100,30,128,A, B gives the
			// title A, B.
			String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
			if (fields.length < 7) {
				return null;
			}
			AudioItemResult result = new AudioItemResult();
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			result.songTitle = fields[6].trim();
			return result;
		} catch (IOException | NumberFormatException e) {
			return null;
		}
	}
}
