/*
 * Wraps HttpURLConnection for GET requests. openConnection sets timeouts and headers and checks
 * the status, and isUnacceptableContentType inspects the reply's type. download streams the body
 * to a file while a ProgressCallback watches and may stop it; it always disconnects the connection
 * at the end.
 */
package plato.quotes.dubapps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * Opens HTTP connections and copies their bodies into files, reporting progress.
 */
public final class HttpHelper {

	/** Told the size first, then the bytes read every getChunkSize() bytes; true stops the copy. */
	public interface ProgressCallback {
		void setTotalBytes(long totalBytes);

		boolean onProgress(long bytesSoFar);

		int getChunkSize();
	}

	private HttpHelper() {
	}

	/**
	 * Opens a GET connection with the given Accept header and extra request headers (either may
	 * be null) and throws when the server answers with anything but 2xx.
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
			int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(true);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		try {
			// Headers must be set before this call, which sends the request. A failure or a
			// non-2xx code disconnects before the exception leaves, so callers get a connection
			// back only on success.
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
			}
		} catch (IOException e) {
			connection.disconnect();
			throw e;
		}
		return connection;
	}

	/** Whether the response's content type (without parameters) is one of the given types. */
	public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
		String type = connection.getContentType();
		if (type == null) {
			return false;
		}
		int semicolon = type.indexOf(';');
		// For example, text/html; charset=UTF-8 becomes text/html. Only the reply side is
		// lowercased, so the given entries must be lowercase to match.
		return mimeTypes.contains((semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase());
	}

	/** Copies the body into the file; stops, leaving the file partial, when progress says so. */
	public static void download(HttpURLConnection connection, File file, ProgressCallback progress) throws IOException {
		// getContentLength is -1 when the server sends no length.
		progress.setTotalBytes(connection.getContentLength());
		int chunk = progress.getChunkSize();
		byte[] buffer = new byte[8192];
		long total = 0;
		long reported = 0;
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				total += read;
				// With a chunk of 65536 and full 8192-byte reads, progress is told after every
				// eighth read; a chunk of 0 or less reports after every read.
				if (total - reported >= chunk) {
					reported = total;
					if (progress.onProgress(total)) {
						return;
					}
				}
			}
			// A final report of the full count, reached only when the copy was not stopped.
			progress.onProgress(total);
		} finally {
			out.close();
			in.close();
			connection.disconnect();
		}
	}
}
