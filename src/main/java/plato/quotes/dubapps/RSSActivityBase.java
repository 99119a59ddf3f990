/*
 * Base for screens that list the items of one RSS feed from a content provider and keep them
 * refreshed through RssService. On create and on resume, refreshFeed inserts a channel row for the
 * feed URL and decides from its last_update column whether a fetch is due. If a fetch is due, it
 * registers a receiver and starts the service; that receiver marks the refresh done and stamps
 * last_update when the service reports back. A CursorLoader filtered by channel id fills the list,
 * so refreshFeed must run before the loader is started. Subclasses supply the feed URL, link mode,
 * detail screen and loading UI.
 */
package plato.quotes.dubapps;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase
		extends AndromoRecyclerActivity
		implements LoaderManager.LoaderCallbacks<Cursor>, RssItemAdapter.ItemClickListener,
		RssItemAdapter.ItemShareListener {
	/**
	 * Integer codes returned by getLinkMode; openItem switches on them, and any other value opens
	 * nothing.
	 */
	public final static class LinkOpenMode {
		public final static int DETAIL              = 1;
		public final static int IN_APP              = 2;
		public final static int BROWSER             = 3;

		private static final int[] ALL = new int[] { DETAIL,
				IN_APP, BROWSER };

		public static int[] values() {
			// A copy is returned so callers cannot change the shared array.
			return ALL.clone();
		}

		protected LinkOpenMode() {
		}

	}

	/**
	 * Held per instance, so each screen keeps its own feed; onCreate sets it to this screen's
	 * feed.
	 */
	private String feedUrl = null;
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeResolver, and openItem uses it for
	 * the detail screen's title.
	 */
	int channelType = -1;
	/**
	 * Stays -1 until refreshFeed reads back the channel row; the item loader and openItem both
	 * send it.
	 */
	private long channelId = -1;
	/**
	 * Set when markRefreshing runs before the menu exists; onCreateOptionsMenu replays it once
	 * refreshItem is found.
	 */
	private boolean refreshPending;
	private RSSStartReceiver startReceiver;
	/**
	 * Non-null while a fetch is in progress; refreshFeed returns early in that case, so one screen
	 * never starts two fetches.
	 */
	private RSSResponseReceiver responseReceiver;
	private MenuItem refreshItem;

	private void registerStartReceiver() {
		// The null check stops a second registration when both onCreate and onResume call this;
		// onPause clears the field.
		if (startReceiver == null) {
			final IntentFilter requestFilter = new IntentFilter("plato.quotes.dubapps.intent.action.FEED_STARTING");
			requestFilter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new RSSStartReceiver();
			registerReceiver(startReceiver, requestFilter);
		}
	}

	public class RSSStartReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");

			// Broadcasts for other feeds are ignored, because several of these screens may be
			// listening at once.
			if (url != null && url.equals(feedUrl)) {
				markRefreshing();
			}
		}
	}

	public class RSSResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			boolean out = intent.getBooleanExtra("STARTING", false);

			// For any action other than FEED_STARTING, the URL must match this feed. STARTING true
			// means work is still in progress and leads to markRefreshing; false ends the refresh.
			if (!intent.getAction().equals("plato.quotes.dubapps.intent.action.FEED_STARTING")) {
				if (url == null || !url.equals(feedUrl)) {
					return;
				}
				if (!out) {
					markRefreshDone();
					unregisterResponseReceiver();
					// Stamping last_update with the current date lets any refreshFeed(false) in
					// the next five minutes skip the fetch.
					String lastUpdate = DateParser.currentDate();
					ContentResolver cr = getContentResolver();
					ContentValues values = new ContentValues();
					values.put("last_update", lastUpdate);
					cr.update(RssContract.ChannelsTable.CONTENT_URI, values, "_id=?", new String[] { channelId + "" });
					return;
	            }
			}
			markRefreshing();
		}
	}

	protected abstract Class<?> getDetailClass();

	protected abstract Intent getUpIntent();

	protected abstract int getLinkMode();

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	protected abstract String getFeedUrl();

	/**
	 * Fetches when forced, or when last_update is empty, cannot be parsed, or is more than five
	 * minutes old. Otherwise the rows already stored are shown.
	 */
	public final void refreshFeed(boolean forceRefresh) {
		if (responseReceiver != null) {
			return;
		}

		if (feedUrl != null && !feedUrl.equals("")) {
			ContentResolver cr = getContentResolver();
			ContentValues values = new ContentValues();
			values.put("title", feedUrl);
	        values.put("link", feedUrl);
	        Uri newUri = cr.insert(RssContract.ChannelsTable.CONTENT_URI, values);
	        boolean needsFetch = false;

	        String currentDate = DateParser.currentDate();

	        Cursor cursor = cr.query(newUri, null, null, null, null);
	        if (cursor != null && cursor.moveToFirst()) {
	        	// The channel id comes from the inserted row's URI and is set only when the query
	        	// returns that row.
	        	channelId = ContentUris.parseId(newUri);
	        	if (forceRefresh) {
	        		needsFetch = true;
	        	} else {
	        		String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
		        	if (lastUpdate == null || lastUpdate.equals("")) {
		        		needsFetch = true;
		        	} else {
		        		Date updateDate = DateParser.parse(lastUpdate);
		        		if (updateDate == null) {
		        			needsFetch = true;
		        		} else {
		        			Calendar calendar = Calendar.getInstance();
		        			calendar.setTime(updateDate);
		        			calendar.add(Calendar.MINUTE, 5); // Perform a fetch at most every 5 minutes
		        			Date threshold = calendar.getTime();
		        			// Example: last_update 10:00 gives a threshold of 10:05. At 10:07 the
		        			// threshold is earlier, so comp is below 0 and a fetch runs; at 10:03
		        			// it does not.
		        			Date queryDate = DateParser.parse(currentDate);

		        			// Starting at -1 means a fetch still runs when either date cannot be
		        			// parsed.
		        			int comp = -1;
		        			if (threshold != null && queryDate != null) {
		        				 comp = threshold.compareTo(queryDate);
		        			}

		        			if (comp < 0) {
		        				needsFetch = true;
		        			}
		        		}
		        	}
		        }

	        	cursor.close();
	        }

	        if (needsFetch) {
	        	// A manual refresh from the menu skips showLoading.
	        	if (!forceRefresh) {
	        		showLoading();
	        	}

	        	IntentFilter statusIntentFilter = new IntentFilter(
	    				"plato.quotes.dubapps.intent.action.FEED_PROCESSED");
	            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

	            responseReceiver = new RSSResponseReceiver();
	            registerReceiver(responseReceiver, statusIntentFilter);

	            ContentValues cv = new ContentValues();
	            // Clearing last_update before the fetch means an interrupted fetch, such as one
	            // stopped by onPause, is repeated on the next refreshFeed.
	            cv.put("last_update", "");
	            cr.update(RssContract.ChannelsTable.CONTENT_URI, cv, "_id=?", new String[] { channelId + "" });

	        	// The service is told which channel row to fill and whether to handle media; items
	        	// missing from the feed are kept.
	        	Intent mServiceIntent = new Intent(this, RssService.class);
    	        mServiceIntent.putExtra("URL", feedUrl);
    	        mServiceIntent.putExtra("CHANNEL_ID", channelId);
    	        mServiceIntent.putExtra("MEDIA_SUPPORT", supportsMedia());
    	        mServiceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
    	        startService(mServiceIntent);
	        } else {
	        	unregisterResponseReceiver();
	        }
	    }
	}

	protected final void unregisterResponseReceiver() {
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

	/**
	 * Expands the refresh action view, or defers it until the menu is created.
	 */
	protected final void markRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else
			refreshPending = true;
	}

	protected final void markRefreshDone() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		hideLoading();
		refreshPending = false;
	}

	protected abstract void showLoading();

	protected abstract void hideLoading();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu can appear after a refresh has started, so a pending refresh state is applied
		// here.
		refreshItem = menu.findItem(R.id.refresh);

		if (refreshPending)
			markRefreshing();

		return super
				.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// A menu refresh forces a fetch whatever the age of last_update.
			refreshFeed(true);
			return true;
		default:
			return super
					.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// feedUrl is set before refreshFeed runs, because refreshFeed does nothing when it is null
		// or empty.
		feedUrl = getFeedUrl();
		if (channelType == -1) {
			channelType = ThemeResolver.resolveThemeId(this);
		}

		registerStartReceiver();
        // This must run before initLoader, so that channelId is already set when onCreateLoader
        // builds its query.
        refreshFeed(false);

		if (feedUrl != null && !feedUrl.equals("")) {
	        LoaderManager lm = getSupportLoaderManager();
	        // Loader id 1 is the one onLoadFinished accepts.
	        lm.initLoader(1, null, this);
		}
		AdLoader.loadBanner(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
	}

	@Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = { "_id", "title", "summary", "description", "content",
                "link", "media_link", "pubdate", "_data", "thumb" };
        // channelId is captured when the loader is created; a later change does not alter this
        // query.
        String[] whereArgs = { Long.toString(channelId) };

        android.support.v4.content.CursorLoader cl = new android.support.v4.content.CursorLoader(this, RssContract.ItemsTable.CONTENT_URI, projection,
                "channel_id = ?", whereArgs, null);

        return cl;
    }

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor c) {
		// Only the item loader's cursor is swapped in.
		if (loader.getId() == 1) {
			swapCursor(c);
		}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		// Releases the adapter's cursor when the loader is reset.
		swapCursor(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Receivers are dropped and RssService is stopped while the screen is not visible.
		// onResume registers again and refreshes, which fetches again if last_update was left
		// empty.
		if (startReceiver != null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		unregisterResponseReceiver();
		markRefreshDone();
		stopService(new Intent(this, RssService.class));
	}

	@Override
	public void onResume() {
		super.onResume();
		registerStartReceiver();
        refreshFeed(false);
	}

	@Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
    	super.onStop();
    }

    protected abstract String getAnalyticsType();

    protected abstract String getAnalyticsTitle();

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getAnalyticsTitle();
    }

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
	}

    @Override
    public final void openItem(Cursor c, int position) {
    	Intent intent = null;

        // A negative position opens nothing.
        if (position >= 0) {
        	String link = c.getString(c.getColumnIndexOrThrow("link"));

        	switch (getLinkMode()) {
			case LinkOpenMode.BROWSER:
				try {
				    // Browser mode opens the link directly and shows a toast if no app can handle
				    // it.
				    IntentHelper.openUrl(this, link);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
				}
				break;
			case LinkOpenMode.DETAIL:
				intent = new Intent(this, getDetailClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("OPEN_LINK_IN_APP", false);
				break;
			case LinkOpenMode.IN_APP:
				intent = new Intent(this, getDetailClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("OPEN_LINK_IN_APP", true);
				break;
			default:
				break;
			}

			// The detail screen receives the position and channel, so it can read the same rows,
			// along with the title, the up intent and the theme to use.
			if (intent != null) {
				intent.putExtra("POSITION", position);
				intent.putExtra("CHANNELID", channelId);
				intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ThemeResolver.getAppName(this, channelType));
				intent.putExtra("SUPPRESS_ADMOB", false);
				intent.putExtra("SUPPRESS_ADS", false);
				intent.putExtra("UP_INTENT", getUpIntent());
				intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
				intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss_1585588758_ecfffdd083);
			}
        }
        
        if (intent != null) {
        	try {
	            ActivityNavigator.startActivity(this, intent);
	        } catch (ActivityNotFoundException e) {
	        	// no activity can open the item; ignored
	        }
        }
    }

    @Override
    public final void shareItem(Cursor c, int position) {
        if (position >= 0) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            String link = c.getString(c.getColumnIndexOrThrow("link"));
            // A non-empty link is shared followed by ": ", and an empty link is shared as an empty
            // string.
            String text = link.equals("") ? link : link + ": ";
            intent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
        }
    }

    protected abstract boolean supportsMedia();
}
