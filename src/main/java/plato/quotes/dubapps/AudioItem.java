/*
 * Describes one track by URI, display text, feed metadata and type. The URI's prefix decides the
 * source: an http or https URI is remote, a leading / or file: is a local file, and any other
 * non-empty URI without a colon is a file in the playlist's asset folder. Two items count as the
 * same when both URI and title match. Items cross process and intent boundaries as a Parcelable,
 * whose read and write orders must match.
 */
package plato.quotes.dubapps;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a file bundled in the playlist's asset folder, a local file, or a
 * remote URI (an episode or a live stream), with the text the screens show for it.
 */
public class AudioItem implements Parcelable {

	/** The kinds of entry in a podcast's track_types array; the array holds these names. */
	public enum Type {
		TRACK,
		LIVE_STREAM,
		PODCAST_FEED;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** The type named in a track_types entry; TRACK for an empty or unknown name. */
		static Type parse(String name) {
			for (Type type : values()) {
				// Trims and ignores case, so " live_stream " gives LIVE_STREAM; null, empty and
				// unknown names all give TRACK.
				if (type.name().equalsIgnoreCase(name != null ? name.trim() : "")) {
					return type;
				}
			}
			return TRACK;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	/** The date as the feed gives it; DateParser reads it. */
	public String pubDate;
	/** In seconds; 0 when unknown. */
	public int duration;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", Type.TRACK);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls are the same; a null and an item are not.
		return a == b || (a != null && a.isSameItem(b));
	}

	public boolean isSameItem(AudioItem other) {
		// TextUtils.equals is null-safe, so two items with null titles and the same URI still
		// match.
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isLocalFile() {
		return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
	}

	/** A file name in the playlist's asset folder. */
	public boolean isAsset() {
		return uri != null && uri.length() > 0 && !isRemote() && !isLocalFile() && uri.indexOf(':') < 0;
	}

	public boolean isLiveStream() {
		return type.isLiveStream();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// createFromParcel reads these fields in the same order; adding a field means adding it at
		// the same position in both methods.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(pubDate);
		out.writeInt(duration);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The type is still unknown at this point, so null is passed and the real type is set
			// once its name has been read.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.pubDate = in.readString();
			item.duration = in.readInt();
			// The type goes through the parcel as its enum name, so a renamed constant cannot be
			// read from an older parcel.
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
