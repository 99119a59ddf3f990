/*
 * Configures one RSS list screen by answering the hooks of RSSActivityBase: its layout, the row
 * adapter, the feed address from string resources, the detail class that item taps open, and how
 * the loading view is shown and hidden. One title resource serves both the toolbar and analytics,
 * so the two always match.
 */
package plato.quotes.dubapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

/**
 * The app's RSS screen: the feed at R.string.Rss_1585588758_ecfffdd083_feed_url, whose items open
 * in Rss_1585588758_ecfffdd083_Detail.
 */
public class Rss_1585588758_ecfffdd083 extends RSSActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Rss_1585588758_ecfffdd083_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_1585588758_ecfffdd083);
	}

	@Override
	protected RssItemAdapter createAdapter() {
		// The activity fills all three constructor parameters, so it must be of every type they
		// require.
		return new RssItemAdapter(this, this, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.rss_menu, menu);
		// The rss_menu items are added first; the base call's result still decides whether the
		// menu is shown.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected Class<?> getDetailClass() {
		return Rss_1585588758_ecfffdd083_Detail.class;
	}

	@Override
	protected Intent getUpIntent() {
		return new Intent(this, Rss_1585588758_ecfffdd083.class);
	}

	@Override
	protected int getLinkMode() {
		return LinkOpenMode.DETAIL;
	}

	@Override
	protected String getFeedUrl() {
		return getString(R.string.Rss_1585588758_ecfffdd083_feed_url);
	}

	@Override
	protected void showLoading() {
		// showLoading and hideLoading toggle the same R.id.loading view, which the rss layout must
		// hold; GONE also frees its space.
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
	}

	@Override
	protected void hideLoading() {
		findViewById(R.id.loading).setVisibility(View.GONE);
	}

	@Override
	protected String getAnalyticsType() {
		return "RSS";
	}

	@Override
	protected String getAnalyticsTitle() {
		return getString(R.string.Rss_1585588758_ecfffdd083_activity_title);
	}

	@Override
	protected boolean supportsMedia() {
		return false;
	}
}
