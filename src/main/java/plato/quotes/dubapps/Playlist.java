/*
 * Holds a podcast screen's tracks and the selected index, and steps through them. It follows
 * either list order or a random order that is drawn once per track count, and applies the repeat
 * rules at the end of the list. PlaylistExpander collects resource entries. Its build() runs on a
 * worker thread, copies the expander's fields into a new Playlist and replaces each feed entry
 * with the feed's episodes; cancel() from another thread stops it through volatile flags and by
 * disconnecting the open connection. PlaylistLoader converts a Playlist to JSON and back:
 * writeFile needs the playlist given to its constructor, and readFile must succeed before
 * readPlaylist can rebuild the tracks from the JSON it kept.
 */
package plato.quotes.dubapps;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one podcast screen, the track selected in it, and how it advances (repeat and
 * shuffle). PlaylistExpander builds one from the podcast's resource arrays, reading podcast feeds
 * over HTTP; PlaylistLoader saves it to and reads it from a JSON file in the app's files.
 */
public class Playlist {

	/**
	 * OFF and ALL_TRACKS differ only when a track ends by itself at the end of the list; ONE_TRACK
	 * replays the current track in that case.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * SHUFFLE walks the tracks in the order held in shuffleOrder instead of by index.
	 */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { MANUAL }

	/** MANUAL: the user asked for the next track. AUTOMATIC: the track before it ended. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	private static final String TAG = "Playlist";
	/**
	 * Namespace of the iTunes podcast tags; readEpisodeTag gives tags in it an "itunes:" prefix so
	 * the switch can match them.
	 */
	private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

	/** E.g. "Podcast31730/podcast_playlist_3": it is also the asset folder of the bundled tracks. */
	public String id;
	public String title;
	public String author;
	public String language;
	public String copyright;
	public String imageUrl;
	public String description;
	public String category;
	public String genre;
	public String publisher;
	/**
	 * Starts equal to id in the constructor.
	 */
	public String audioFolder;
	/** The episode screen that shows the tracks, and a part of its name (the podcast's). */
	public String className;
	/**
	 * Set in the constructor to the text of id before the first "/", e.g. "Podcast31730" for
	 * "Podcast31730/podcast_playlist_3"; it is the whole id when there is no "/", and empty for a
	 * null id.
	 */
	public String classNameFragment;
	/**
	 * Not written to or read from the JSON file, so a loaded playlist always starts Stopped.
	 */
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

	/**
	 * Filled only by PlaylistExpander.build() and PlaylistLoader.readPlaylist(), which reach it
	 * directly as nested classes.
	 */
	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * -1 means no track is selected; setCurrentIndex stores any value unchecked, so callers test
	 * it with isValidIndex.
	 */
	private int currentIndex = -1;
	/** The order of the tracks while shuffling, made when first needed. */
	private List<Integer> shuffleOrder;

	Playlist(String id) {
		this.id = id;
		this.audioFolder = id;
		this.classNameFragment = id != null ? id.split("/")[0] : "";
	}

	/** Called before a screen syncs its playlist with the service's; nothing needs preparing. */
	static void prepare() {
	}

	/** Whether the podcast's tracks include a feed, whose episodes are read when expanding. */
	static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayRes);
		String[] files = resources.getStringArray(filesArrayRes);
		// Only indexes present in both arrays are checked, so a type entry without a matching file
		// entry is ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PODCAST_FEED) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		// Any out-of-range index, -1 included, gives null rather than an exception.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// The -1 test stops "no selection" from counting as current when currentIndex is also -1.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Matches by AudioItem.isSameItem and returns the first match, or -1 when there is
			// none.
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Tracks with a null uri are skipped, and a null argument matches nothing.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isSamePlaylist(Playlist other) {
		// A null id never matches, not even on the same object; isIdentical gives reference
		// equality instead.
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isIdentical(Object other) {
		return this == other;
	}

	/**
	 * Selects the track before the current one in the play order, the last one from the first;
	 * returns its index, -1 for an empty playlist.
	 */
	public int previous() {
		if (items.isEmpty()) {
			return -1;
		}
		// With nothing selected, positionOf gives -1, so position is -2 and the last track in play
		// order is chosen; from position 0 the wrap also lands on the last track.
		int position = positionOf(currentIndex) - 1;
		currentIndex = trackAt(position < 0 ? items.size() - 1 : position);
		return currentIndex;
	}

	/**
	 * Selects the next track in the play order and returns its index. When a track ended
	 * (AUTOMATIC), ONE_TRACK repeats it, and past the last track only ALL_TRACKS starts over: else
	 * -1 is returned and the selection stays. The user's next (MANUAL) always goes round.
	 */
	public int next(AdvanceMode mode) {
		if (items.isEmpty()) {
			return -1;
		}
		// Only an automatic advance repeats a track; a manual next moves on even in ONE_TRACK
		// mode.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		// With nothing selected this gives position 0, the first track in play order. E.g. with 3
		// tracks in sequential order and index 2 selected, position 3 is past the end: AUTOMATIC
		// with OFF returns -1 and keeps 2 selected, while MANUAL or ALL_TRACKS wraps to 0.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
			position = 0;
		}
		currentIndex = trackAt(position);
		return currentIndex;
	}

	private List<Integer> shuffled() {
		// The order is rebuilt only when it is missing or the track count has changed; a change to
		// the tracks that keeps the count keeps the old order.
		if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
			shuffleOrder = new ArrayList<>();
			for (int i = 0; i < items.size(); i++) {
				shuffleOrder.add(i);
			}
			Collections.shuffle(shuffleOrder, new Random());
		}
		return shuffleOrder;
	}

	/**
	 * Converts a track index to its place in play order. In SHUFFLE, indexOf gives -1 for an index
	 * that is not in the list, such as -1.
	 */
	private int positionOf(int index) {
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffled().indexOf(index) : index;
	}

	/**
	 * The inverse of positionOf; callers always pass a position in 0..size-1.
	 */
	private int trackAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffled().get(position) : position;
	}

	/**
	 * Builds a playlist from a podcast's four resource arrays (files, titles, descriptions,
	 * types). An entry of type PODCAST_FEED is read over HTTP and replaced by the feed's episodes;
	 * when a feed cannot be read, the expansion fails.
	 */
	public static class PlaylistExpander {

		public String id;
		public String title;
		public String author;
		public String language;
		public String copyright;
		public String imageUrl;
		public String description;
		public String category;
		public String genre;
		public String publisher;
		public PlaylistSource source = PlaylistSource.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * build() copies this into the playlist's className.
		 */
		public String detailActivityClassName;

		/**
		 * Each entry is {file, title, description, type}, which build() reads at indexes 0 to 3.
		 */
		private final List<String[]> tracks = new ArrayList<>();
		/**
		 * started stays true once build() begins, and running is true only while it runs.
		 * cancelled is set by cancel() and read by build() and readFeed() on the worker thread,
		 * which is why all three are volatile.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		/**
		 * The feed connection being read, kept so that cancel() on another thread can disconnect
		 * it and end a blocked read.
		 */
		private volatile HttpURLConnection connection;

		/** The screens' form; they add the tracks with addTracks(Context, ...). */
		public PlaylistExpander(Context context) {
		}

		/** The playlist managers' form. */
		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
			Resources resources = context.getResources();
			// The four arrays are read from resources and joined entry by entry, as the String[]
			// overload does.
			return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
					resources.getStringArray(descriptions), resources.getStringArray(types));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The files array sets the track count, and a shorter titles, descriptions or types
			// array yields "" for the missing entries; e.g. 3 files with 2 titles give the third
			// track the title "".
			for (int i = 0; i < files.length; i++) {
				tracks.add(new String[] { files[i], entry(titles, i), entry(descriptions, i), entry(types, i) });
			}
			return this;
		}

		private static String entry(String[] array, int index) {
			return index < array.length ? array[index] : "";
		}

		/** The playlist, with the feeds read; null when cancelled or a feed failed. Runs on a worker thread. */
		public Playlist build() {
			// Set before any work, so isPending() turns false at once; the finally below clears
			// running on every exit, the early returns included.
			started = true;
			running = true;
			try {
				Playlist playlist = new Playlist(id);
				playlist.title = title;
				playlist.author = author;
				playlist.language = language;
				playlist.copyright = copyright;
				playlist.imageUrl = imageUrl;
				playlist.description = description;
				playlist.category = category;
				playlist.genre = genre;
				playlist.publisher = publisher;
				playlist.className = detailActivityClassName;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				for (String[] track : tracks) {
					// Checked before each track: tracks already added stay in the playlist object,
					// but the whole result is dropped.
					if (cancelled) {
						return null;
					}
					AudioItem.Type type = AudioItem.Type.parse(track[3]);
					// Non-feed entries keep their resource values, with the parsed type stored on
					// the item.
					if (type != AudioItem.Type.PODCAST_FEED) {
						playlist.items.add(new AudioItem(track[0], track[1], track[2], type));
						continue;
					}
					try {
						playlist.items.addAll(readFeed(track[0]));
					} catch (IOException | XmlPullParserException e) {
						Log.w(TAG, "Unable to read the feed " + track[0], e);
						return null;
					}
				}
				// A cancel that arrives during the last track still yields null.
				return cancelled ? null : playlist;
			} finally {
				running = false;
			}
		}

		/** The episodes of an RSS feed: each item with an enclosure. */
		private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
			List<AudioItem> episodes = new ArrayList<>();
			// Stored in the field before the read starts, so cancel() can reach it.
			connection = HttpHelper.openConnection(url, "application/rss+xml, application/xml, text/xml", null, 15000, 30000);
			try {
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				AudioItem episode = null;
				// The loop also stops when cancelled and returns the episodes gathered so far,
				// which build() then discards.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					// When an <item> closes, its episode is kept only if an enclosure gave it a
					// non-empty uri.
					if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && episode != null) {
						if (episode.uri != null && episode.uri.length() > 0) {
							episodes.add(episode);
						}
						episode = null;
					} else if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
						// Each episode starts as a TRACK with an empty title and a null uri and
						// description; the child tags that follow fill these in.
						episode = new AudioItem(null, "", null, AudioItem.Type.TRACK);
					} else if (event == XmlPullParser.START_TAG && episode != null) {
						readEpisodeTag(parser, episode);
					}
				}
			} finally {
				connection.disconnect();
			}
			return episodes;
		}

		private static void readEpisodeTag(XmlPullParser parser, AudioItem episode) throws IOException, XmlPullParserException {
			String namespace = parser.getNamespace();
			// Tags in the iTunes namespace get an "itunes:" prefix, tags with no namespace keep
			// their name, and any other namespace maps to "", which the switch ignores.
			String name = ITUNES.equals(namespace) ? "itunes:" + parser.getName() : namespace.length() == 0 ? parser.getName() : "";
			switch (name) {
				case "title":
					// nextText() reads the element's text and leaves the parser on its end tag, so
					// the caller's next() continues after this element.
					episode.title = parser.nextText().trim();
					break;
				case "description":
					episode.description = parser.nextText().trim();
					break;
				case "pubDate":
					episode.pubDate = parser.nextText().trim();
					break;
				case "itunes:author":
					episode.artist = parser.nextText().trim();
					break;
				case "itunes:duration":
					episode.duration = parseDuration(parser.nextText().trim());
					break;
				case "enclosure":
					// Reads the attribute without consuming the element; a missing url sets uri to
					// null, and the episode is dropped unless a later enclosure sets one.
					episode.uri = parser.getAttributeValue(null, "url");
					break;
				default:
					break;
			}
		}

		/** "754", "12:34" or "1:02:03" in seconds; 0 when unreadable. */
		private static int parseDuration(String text) {
			int seconds = 0;
			try {
				// Each part multiplies the running total by 60 and adds itself: "1:02:03" gives 1,
				// then 1*60+2 = 62, then 62*60+3 = 3723 seconds. Any part that is not a number,
				// including an empty text, gives 0.
				for (String part : text.split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}

		public boolean isPending() {
			// True until build() first starts, and it never turns back.
			return !started;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Stops build() at the next track, dropping the feed being read. */
		public void cancel() {
			// The flag is set first, so once the disconnect breaks the read, build() sees it and
			// returns null.
			cancelled = true;
			// Copied to a local so the field cannot change between the null check and the call.
			HttpURLConnection open = connection;
			if (open != null) {
				open.disconnect();
			}
		}
	}

	/**
	 * Saves a playlist to, or reads one from, a JSON file in the app's files. Another thread may
	 * cancel it by setting state to CANCELLED.
	 */
	public static class PlaylistLoader {

		/**
		 * PENDING until a call starts, RUNNING during it, then DONE or FAILED; finish() never
		 * overwrites CANCELLED.
		 */
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * volatile so that a cancel from another thread is seen by the thread running the call.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** When the file was saved, in ms. */
		public long timestamp;

		/**
		 * Given by the second constructor; writeFile needs it.
		 */
		private Playlist playlist;
		/**
		 * Set by readFile once the file's text parses, and read by readPlaylist.
		 */
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		private void finish(LoadState end) {
			// A cancel that came while the call ran is not overwritten by the call's result.
			if (state != LoadState.CANCELLED) {
				state = end;
			}
		}

		/** Reads the file; FileNotFoundException when there is none. readPlaylist() gives its playlist. */
		public void readFile(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try {
				// A missing file throws FileNotFoundException, an IOException, which the catch
				// below marks FAILED and rethrows.
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					// The whole file is collected in 8 KB chunks before decoding, so a multi-byte
					// UTF-8 character split across two chunks still decodes correctly.
					for (int read; (read = in.read(buffer)) != -1; ) {
						bytes.write(buffer, 0, read);
					}
				} finally {
					in.close();
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a numeric timestamp counts as unreadable.
				timestamp = json.getLong("timestamp");
				finish(LoadState.DONE);
			} catch (JSONException e) {
				// JSON errors are wrapped, so callers handle a single IOException type.
				finish(LoadState.FAILED);
				throw new IOException("Unreadable playlist file " + filename, e);
			} catch (IOException e) {
				finish(LoadState.FAILED);
				throw e;
			}
		}

		public Playlist readPlaylist(Context context) throws IOException {
			// readFile must have parsed a file first.
			if (json == null) {
				throw new IOException("No playlist file read");
			}
			try {
				// The required keys are id, repeatMode, shuffleMode, items, and each track's uri
				// and type; the other keys fall back to null, 0 or -1.
				Playlist result = new Playlist(json.getString("id"));
				result.title = json.optString("title", null);
				result.author = json.optString("author", null);
				result.language = json.optString("language", null);
				result.copyright = json.optString("copyright", null);
				result.imageUrl = json.optString("imageUrl", null);
				result.description = json.optString("description", null);
				result.category = json.optString("category", null);
				result.genre = json.optString("genre", null);
				result.publisher = json.optString("publisher", null);
				result.className = json.optString("className", null);
				// valueOf throws IllegalArgumentException on an unknown name, which is caught
				// below along with the JSON errors.
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
							track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.pubDate = track.optString("pubDate", null);
					item.duration = track.optInt("duration");
					result.items.add(item);
				}
				// Stored as is, without checking it against the track count.
				result.currentIndex = json.optInt("currentIndex", -1);
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
				throw new IOException("Unreadable playlist", e);
			}
		}

		/** Writes the playlist, stamped with the time now. */
		public void writeFile(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try {
				JSONObject out = new JSONObject();
				// The time recorded here is what readFile later exposes as timestamp.
				out.put("timestamp", System.currentTimeMillis());
				out.put("id", playlist.id);
				// putOpt leaves out null fields, and readPlaylist's optString(..., null) reads
				// them back as null.
				out.putOpt("title", playlist.title);
				out.putOpt("author", playlist.author);
				out.putOpt("language", playlist.language);
				out.putOpt("copyright", playlist.copyright);
				out.putOpt("imageUrl", playlist.imageUrl);
				out.putOpt("description", playlist.description);
				out.putOpt("category", playlist.category);
				out.putOpt("genre", playlist.genre);
				out.putOpt("publisher", playlist.publisher);
				out.putOpt("className", playlist.className);
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				// The selection is saved but state is not; the shuffle order is not saved either,
				// so it is drawn afresh after loading.
				out.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.putOpt("title", item.title);
					track.putOpt("description", item.description);
					track.putOpt("artist", item.artist);
					track.putOpt("album", item.album);
					track.putOpt("pubDate", item.pubDate);
					track.put("duration", item.duration);
					// Enum names are stored to match the valueOf calls in readPlaylist.
					track.put("type", item.type.name());
					tracks.put(track);
				}
				out.put("items", tracks);
				// MODE_PRIVATE replaces any earlier content of the file.
				OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
				finish(LoadState.DONE);
			} catch (JSONException e) {
				finish(LoadState.FAILED);
				throw new IOException("Unable to write the playlist " + filename, e);
			} catch (IOException e) {
				finish(LoadState.FAILED);
				throw e;
			}
		}
	}
}
