/*
 * Names the provider authority, each table's URI and its columns, which the provider's schema and
 * the feed service both use.
 */
package plato.quotes.dubapps;

import android.net.Uri;

/**
 * The tables of the RSS content provider: one row per feed (channel) and one per item of a feed.
 */
public final class RssContract {

	public static final String AUTHORITY = "plato.quotes.dubapps.rss";

	private RssContract() {
	}

	public static final class ChannelsTable {
		public static final String TABLE = "channels";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

		/**
		 * Must stay "_id", because the provider selects single rows with a literal "_id=?".
		 */
		public static final String ID = "_id";
		public static final String TITLE = "title";
		public static final String LINK = "link";
		/** When the feed was last fetched, as DateParser.currentDate() writes it; empty while a fetch runs. */
		public static final String LAST_UPDATE = "last_update";

		private ChannelsTable() {
		}
	}

	public static final class ItemsTable {
		public static final String TABLE = "items";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

		public static final String ID = "_id";
		/**
		 * Holds the _id of the item's channel; RssService sets it on every item it stores.
		 */
		public static final String CHANNEL_ID = "channel_id";
		public static final String TITLE = "title";
		public static final String SUMMARY = "summary";
		public static final String DESCRIPTION = "description";
		public static final String CONTENT = "content";
		public static final String LINK = "link";
		public static final String MEDIA_LINK = "media_link";
		public static final String PUBDATE = "pubdate";
		public static final String DATA = "_data";
		public static final String THUMB = "thumb";

		private ItemsTable() {
		}
	}
}
