/*
 * Holds one track-info lookup's result in package-private fields that the info tasks fill in. A
 * single shared empty instance stands for "nothing found", and the screens detect it by identity,
 * so fields are never written on the instance returned by empty().
 */
package plato.quotes.dubapps;

/**
 * What a track-info task found out about a track: the song title and, for a SHOUTCAST stream, its
 * status line (online, listeners, bitrate).
 */
public class AudioItemResult {

	private static final AudioItemResult EMPTY = new AudioItemResult();

	String songTitle;
	/** Not 0 when the stream is online. */
	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	/** In kbit/s. */
	int bitrate;

	/** The one result that means "nothing found"; the screens compare with it by identity. */
	public static AudioItemResult empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle != null ? songTitle : "";
	}
}
