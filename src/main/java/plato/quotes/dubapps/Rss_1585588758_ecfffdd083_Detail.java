/*
 * Fills a detail view for one feed item by querying the RSS items provider with the channel id and
 * list position from the launching intent. onCreate reads the row's title, description, link and
 * date and keeps the link. The button's click handler later passes that link to IntentHelper, with
 * a toast when no app can open it.
 */
package plato.quotes.dubapps;

import android.content.ActivityNotFoundException;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows one item of the RSS screen: the item at POSITION among the items of channel CHANNELID, in
 * the list's order, with its title, date and description, and a button that opens its link.
 */
public class Rss_1585588758_ecfffdd083_Detail extends AndromoActivity implements View.OnClickListener {

	/**
	 * Null until onCreate finds the row; while null or empty, button clicks do nothing.
	 */
	private String link;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String listTitle = getIntent().getStringExtra("FEED_LIST_ACTIVITY_TITLE");
		if (listTitle != null) {
			setTitle(listTitle);
		}
		// A missing CHANNELID extra becomes "-1" in the selection. The null sort order leaves row
		// order to the provider, which POSITION must follow.
		Cursor c = getContentResolver().query(RssContract.ItemsTable.CONTENT_URI,
				new String[] { "title", "description", "link", "pubdate" }, "channel_id = ?",
				new String[] { Long.toString(getIntent().getLongExtra("CHANNELID", -1)) }, null);
		try {
			// moveToPosition fails for a missing POSITION (-1) or one past the last row, leaving
			// the views as the layout sets them. The column indexes 0 to 3 follow the projection's
			// order.
			if (c != null && c.moveToPosition(getIntent().getIntExtra("POSITION", -1))) {
				((TextView) findViewById(R.id.title)).setText(c.getString(0));
				String description = c.getString(1);
				((TextView) findViewById(R.id.description)).setText(description == null ? "" : Html.fromHtml(description));
				link = c.getString(2);
				((TextView) findViewById(R.id.date)).setText(c.getString(3));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		findViewById(R.id.open_link).setOnClickListener(this);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_1585588758_ecfffdd083_detail);
	}

	@Override
	public void onClick(View view) {
		if (link == null || link.equals("")) {
			return;
		}
		try {
			IntentHelper.openUrl(this, link);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return true;
	}
}
