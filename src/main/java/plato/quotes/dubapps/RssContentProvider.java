/*
 * Serves two SQLite tables through content URIs. A table URI reaches the whole table with the
 * caller's selection, and a URI ending in a number reaches that one row. Every call first maps the
 * URI to one of four codes, which picks the table and decides whether the row id replaces the
 * selection. Writes notify observers of the URI they used, and query cursors watch that URI, so
 * lists built on them can reload.
 */
package plato.quotes.dubapps;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import plato.quotes.dubapps.RssContract.ChannelsTable;
import plato.quotes.dubapps.RssContract.ItemsTable;

/**
 * Stores the RSS channels and their items in SQLite. Inserting a channel whose link is already
 * stored returns that channel's row instead of a new one. Items are listed in the order they were
 * first stored.
 */
public class RssContentProvider extends ContentProvider {

	/**
	 * The codes MATCHER returns: a table URI and a single-row URI for each of the two tables.
	 */
	private static final int CHANNELS = 1;
	private static final int CHANNEL_ID = 2;
	private static final int ITEMS = 3;
	private static final int ITEM_ID = 4;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(RssContract.AUTHORITY, ChannelsTable.TABLE, CHANNELS);
		// # matches a numeric path segment, taken as the row id.
		MATCHER.addURI(RssContract.AUTHORITY, ChannelsTable.TABLE + "/#", CHANNEL_ID);
		MATCHER.addURI(RssContract.AUTHORITY, ItemsTable.TABLE, ITEMS);
		MATCHER.addURI(RssContract.AUTHORITY, ItemsTable.TABLE + "/#", ITEM_ID);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Schema version 1 in a database file named rss.db.
			super(context, "rss.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The UNIQUE link lets a link identify a channel, and insert() looks a channel up by
			// its link before adding it.
			db.execSQL("CREATE TABLE " + ChannelsTable.TABLE + " (" + ChannelsTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ ChannelsTable.TITLE + " TEXT, " + ChannelsTable.LINK + " TEXT UNIQUE, "
					+ ChannelsTable.LAST_UPDATE + " TEXT)");
			db.execSQL("CREATE TABLE " + ItemsTable.TABLE + " (" + ItemsTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ ItemsTable.CHANNEL_ID + " INTEGER, " + ItemsTable.TITLE + " TEXT, " + ItemsTable.SUMMARY + " TEXT, "
					+ ItemsTable.DESCRIPTION + " TEXT, " + ItemsTable.CONTENT + " TEXT, " + ItemsTable.LINK + " TEXT, "
					+ ItemsTable.MEDIA_LINK + " TEXT, " + ItemsTable.PUBDATE + " TEXT, " + ItemsTable.DATA + " TEXT, "
					+ ItemsTable.THUMB + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper helper;

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database is opened on its first use by one of the calls
		// below.
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		if (match == CHANNEL_ID || match == ITEM_ID) {
			// For a single-row URI the caller's selection is replaced by the row id, not combined
			// with it.
			selection = "_id=?";
			selectionArgs = rowArgs(uri);
		}
		Cursor cursor = helper.getReadableDatabase().query(table(match), projection, selection, selectionArgs, null, null,
				sortOrder != null ? sortOrder : "_id");
		// Lets a loader on this cursor reload when a write notifies this URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		if (match == CHANNELS) {
			// When the link is already stored, the existing row's URI is returned, nothing is
			// inserted and no change is notified.
			Cursor existing = db.query(ChannelsTable.TABLE, new String[] { ChannelsTable.ID }, ChannelsTable.LINK + "=?",
					new String[] { values.getAsString(ChannelsTable.LINK) }, null, null, null);
			try {
				if (existing.moveToFirst()) {
					return ContentUris.withAppendedId(ChannelsTable.CONTENT_URI, existing.getLong(0));
				}
			} finally {
				existing.close();
			}
		} else if (match != ITEMS) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		// insertOrThrow throws SQLException on failure instead of returning -1.
		long id = db.insertOrThrow(table(match), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		// Single-row URIs ignore the caller's selection and arguments.
		int count = match == CHANNEL_ID || match == ITEM_ID
				? helper.getWritableDatabase().update(table(match), values, "_id=?", rowArgs(uri))
				: helper.getWritableDatabase().update(table(match), values, selection, selectionArgs);
		// Observers are told only when at least one row changed.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		int count = match == CHANNEL_ID || match == ITEM_ID
				? helper.getWritableDatabase().delete(table(match), "_id=?", rowArgs(uri))
				: helper.getWritableDatabase().delete(table(match), selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	private static int match(Uri uri) {
		int match = MATCHER.match(uri);
		// Unknown URIs throw at once, so table() never receives NO_MATCH.
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	private static String[] rowArgs(Uri uri) {
		// parseId reads the last path segment as the id.
		return new String[] { Long.toString(ContentUris.parseId(uri)) };
	}

	private static String table(int match) {
		// Any code other than the two channel codes means the items table.
		return match == CHANNELS || match == CHANNEL_ID ? ChannelsTable.TABLE : ItemsTable.TABLE;
	}
}
