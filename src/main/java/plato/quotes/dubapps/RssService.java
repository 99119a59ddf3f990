/*
 * Handles each request on the IntentService worker thread, one at a time. It opens the feed,
 * parses it as a stream, and writes each item to the provider as soon as its closing tag arrives,
 * so items parsed before an error stay stored. Errors are only logged, and the finally block makes
 * sure the end broadcast is always sent.
 */
package plato.quotes.dubapps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import plato.quotes.dubapps.RssContract.ItemsTable;

/**
 * Fetches the RSS 2.0 feed at the URL extra and stores its items for the CHANNEL_ID extra: an item
 * whose link (or, without a link, whose title) is already stored for the channel is updated, any
 * other is added. Broadcasts FEED_STARTING before the fetch and FEED_PROCESSED (STARTING false)
 * when it has ended, whether or not it worked; both carry the feed's URL.
 */
public class RssService extends IntentService {

	public static final String ACTION_FEED_STARTING = "plato.quotes.dubapps.intent.action.FEED_STARTING";
	public static final String ACTION_FEED_PROCESSED = "plato.quotes.dubapps.intent.action.FEED_PROCESSED";

	private static final String TAG = "RssService";
	private static final int TIMEOUT_MS = 15000;

	public RssService() {
		super("RssService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("URL");
		// -1 when the extra is missing; items are then stored under channel -1.
		long channelId = intent.getLongExtra("CHANNEL_ID", -1);
		// Without MEDIA_SUPPORT, enclosures are skipped.
		boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
		broadcast(ACTION_FEED_STARTING, url, true);
		try {
			HttpURLConnection connection = HttpHelper.openConnection(url,
					"application/rss+xml, application/xml, text/xml", null, TIMEOUT_MS, TIMEOUT_MS);
			try {
				InputStream in = connection.getInputStream();
				try {
					parse(in, channelId, mediaSupport);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException | XmlPullParserException e) {
			Log.w(TAG, "Feed not read: " + url, e);
		} finally {
			// Sent even after a failure, so a listener waiting for the end is never left waiting.
			broadcast(ACTION_FEED_PROCESSED, url, false);
		}
	}

	private void broadcast(String action, String url, boolean starting) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("URL", url);
		intent.putExtra("STARTING", starting);
		sendBroadcast(intent);
	}

	/** Reads each <item> of the feed and stores it as soon as it ends. */
	private void parse(InputStream in, long channelId, boolean mediaSupport) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		// With namespaces on, names are local, so <content:encoded> arrives as "encoded" and
		// prefixed tags carry a namespace that the branch below checks.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		ContentValues item = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				// An item begins here; tags before the first item, such as the channel title, are
				// skipped while item is null.
				if (name.equals("item")) {
					item = new ContentValues();
				} else if (item != null) {
					if (name.equals("enclosure")) {
						if (mediaSupport) {
							item.put(ItemsTable.MEDIA_LINK, parser.getAttributeValue(null, "url"));
						}
					} else if (name.equals("encoded")) {
						item.put(ItemsTable.CONTENT, parser.nextText().trim());
					} else if (parser.getNamespace().equals("")) {
						String column = column(name);
						if (column != null) {
							item.put(column, parser.nextText().trim());
						}
					}
				}
			} else if (event == XmlPullParser.END_TAG && parser.getName().equals("item") && item != null) {
				store(item, channelId);
				item = null;
			}
		}
	}

	/**
	 * Maps plain RSS tags to columns; null means the tag is not stored.
	 */
	private static String column(String tag) {
		switch (tag) {
		case "title":
			return ItemsTable.TITLE;
		case "link":
			return ItemsTable.LINK;
		case "description":
			return ItemsTable.DESCRIPTION;
		case "pubDate":
			return ItemsTable.PUBDATE;
		default:
			return null;
		}
	}

	private void store(ContentValues item, long channelId) {
		if (!item.containsKey(ItemsTable.LINK)) {
			// A missing link becomes "", which the next lines treat as having no link.
			item.put(ItemsTable.LINK, "");
		}
		item.put(ItemsTable.CHANNEL_ID, channelId);
		ContentResolver cr = getContentResolver();
		// E.g. an item titled "Ep 5" with no link in channel 3 updates the rows where channel_id=3
		// AND title="Ep 5", and is inserted if none changed.
		String key = item.getAsString(ItemsTable.LINK).equals("") ? ItemsTable.TITLE : ItemsTable.LINK;
		String[] args = { Long.toString(channelId), item.getAsString(key) };
		// update returns the number of rows changed, 0 when nothing matched; a matched row takes
		// every value present in item.
		if (cr.update(ItemsTable.CONTENT_URI, item, ItemsTable.CHANNEL_ID + "=? AND " + key + "=?", args) == 0) {
			cr.insert(ItemsTable.CONTENT_URI, item);
		}
	}
}
