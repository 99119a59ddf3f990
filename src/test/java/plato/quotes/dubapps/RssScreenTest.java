/*
 * Drives the feed screen end to end under Robolectric. A local HTTP server answers at the port and
 * path of the screen's configured feed address, the screen is opened by tapping its launcher
 * entry, and the fetch service the screen asks for is run by hand so its result reaches the list.
 * Tests that need a reachable feed call serveFeed before opening the screen, and stopServer frees
 * the port afterwards. The feed field and the request counter are shared between the server thread
 * and the test, so a test can change the feed between refreshes and count how often the server was
 * hit.
 */
package plato.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RssScreenTest {

	/**
	 * Three items, one day apart, in the order First, Second, Third; the tests expect rows in this
	 * same order.
	 */
	private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>"
			+ "<title>Plato</title><link>http://127.0.0.1/</link>"
			+ item("First", "http://127.0.0.1/1", "Mon, 06 Apr 2020 10:00:00 +0000")
			+ item("Second", "http://127.0.0.1/2", "Tue, 07 Apr 2020 10:00:00 +0000")
			+ item("Third", "http://127.0.0.1/3", "Wed, 08 Apr 2020 10:00:00 +0000")
			+ "</channel></rss>";

	/**
	 * Volatile because the server's handler thread reads it on every request, while the test
	 * thread may replace it between refreshes.
	 */
	private volatile String feed = FEED;
	private HttpServer server;
	/**
	 * Counts the requests the handler served, so a test can tell a real fetch from a skipped one.
	 */
	private final AtomicInteger requests = new AtomicInteger();

	/**
	 * Each item gets its link, an HTML description in CDATA whose text is "About " plus the title,
	 * a fixed content body and the given pubDate.
	 */
	private static String item(String title, String link, String date) {
		return "<item><title>" + title + "</title><link>" + link + "</link><description><![CDATA[<p>About "
				+ title + "</p>]]></description><content:encoded>body</content:encoded><pubDate>" + date
				+ "</pubDate></item>";
	}

	/** Serves the feed (FEED unless a test sets another) at the address the screen reads from its string resource. */
	private void serveFeed() throws Exception {
		// Only the port and path of this address are used. If it has no explicit port, getPort
		// returns -1 and the socket address constructor below throws.
		String url = RuntimeEnvironment.getApplication().getString(R.string.Rss_1585588758_ecfffdd083_feed_url);
		java.net.URL address = new java.net.URL(url);
		// A backlog of 0 lets the system pick its default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", address.getPort()), 0);
		// The feed is read again on each request, so a feed changed by a test is served at the
		// next refresh.
		server.createContext(address.getPath(), exchange -> {
			requests.incrementAndGet();
			byte[] body = feed.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
			// The length is the UTF-8 byte count, not the character count, because it must match
			// the bytes written.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		// With no executor set, the handler runs on the server's own thread, apart from the
		// Robolectric main looper.
		server.start();
	}

	@After
	public void stopServer() {
		// Server is null in tests that never serve a feed.
		if (server != null) {
			// A delay of 0 closes at once, so the port is free for the next test.
			server.stop(0);
		}
	}

	/**
	 * Opens the screen as a user would: finds its index in the launcher's class-name array, taps
	 * that list row, checks that the started intent targets the screen, then builds the screen
	 * from that same intent.
	 */
	private static Rss_1585588758_ecfffdd083 openFromLauncher() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Assumes list positions follow the array order. If the screen is absent, indexOf gives -1
		// and the assertion below fails.
		int entry = Arrays.asList(main.getParentClassNamesArray()).indexOf(Rss_1585588758_ecfffdd083.class.getName());
		((ListView) main.findViewById(R.id.list)).performItemClick(null, entry, entry);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Rss_1585588758_ecfffdd083.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(Rss_1585588758_ecfffdd083.class, started).setup().get();
	}

	/** Runs the fetch the screen asked for, as the system would, and lets the screen take the result. */
	private static void runRequestedFetch(Rss_1585588758_ecfffdd083 screen, int expectedItems) throws Exception {
		// Under Robolectric a started service is only recorded; nothing runs until this method
		// handles it.
		Intent request = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("no fetch requested", request);
		assertEquals(RssService.class.getName(), request.getComponent().getClassName());
		// handleIntent runs the service's work, including the HTTP request, synchronously on this
		// thread.
		Robolectric.buildIntentService(RssService.class, request).create().handleIntent();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
		// Polls up to 250 times, 20 ms apart (about five seconds), idling the main looper so
		// posted results reach the adapter. Even once the count matches, it idles at least seven
		// times, so a late extra row still shows up before the final check.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (list.getAdapter().getItemCount() == expectedItems && i > 5) {
				break;
			}
			Thread.sleep(20);
		}
		assertEquals(expectedItems, list.getAdapter().getItemCount());
		// RecyclerView makes no view holders until it is laid out. An exact 1000 by 3000 layout
		// makes rows reachable through findViewHolderForAdapterPosition.
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 3000);
	}

	/**
	 * Consumes the next recorded service intent, so a later call sees only requests made after
	 * this one.
	 */
	private static boolean fetchRequested() {
		return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService() != null;
	}

	private static View row(Rss_1585588758_ecfffdd083 screen, int position) {
		// The holder is null for a row outside the laid-out area, and then itemView throws.
		return ((RecyclerView) screen.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position).itemView;
	}

	private static String rowTitle(Rss_1585588758_ecfffdd083 screen, int position) {
		return ((TextView) row(screen, position).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void screenFromLauncherFetchesTheFeedAndListsItsTitles() throws Exception {
		serveFeed();
		Rss_1585588758_ecfffdd083 screen = openFromLauncher();
		// The spinner shows before any result arrives.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.loading).getVisibility());

		runRequestedFetch(screen, 3);

		// Exactly one request, so opening the screen did not fetch twice.
		assertEquals(1, requests.get());
		assertEquals("First", rowTitle(screen, 0));
		assertEquals("Second", rowTitle(screen, 1));
		assertEquals("Third", rowTitle(screen, 2));
		assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
	}

	@Test
	public void reopeningWithinFiveMinutesSkipsTheFetchButRefreshAndAnOldFetchDoNot() throws Exception {
		serveFeed();
		runRequestedFetch(openFromLauncher(), 3);

		Rss_1585588758_ecfffdd083 again = openFromLauncher();
		// A second open straight after a fetch must start no service.
		assertFalse(fetchRequested());

		// Refresh forces a fetch despite the recent one, which takes the request count to 2.
		shadowOf(again).clickMenuItem(R.id.refresh);
		runRequestedFetch(again, 3);
		assertEquals(2, requests.get());

		// A fetch six minutes old is due again.
		ContentValues old = new ContentValues();
		// Moves last_update six minutes back for every channel row (the selection is null), in the
		// same day-name date format the feed's pubDate uses. Locale.US keeps the day and month
		// names in English.
		old.put("last_update", new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.US)
				.format(new java.util.Date(System.currentTimeMillis() - 6 * 60 * 1000)));
		again.getContentResolver().update(RssContract.ChannelsTable.CONTENT_URI, old, null, null);
		// Only whether a fetch was requested matters here, so the screen is not kept.
		openFromLauncher();
		assertTrue(fetchRequested());
	}

	@Test
	public void anItemWithoutALinkIsUpdatedByItsTitleOnRefreshNotListedAgain() throws Exception {
		// Keeps the channel header and replaces all items with a single one that has no link and a
		// bare day name as pubDate.
		feed = FEED.substring(0, FEED.indexOf("<item>")) + "<item><title>Letters</title><pubDate>Mon</pubDate></item></channel></rss>";
		serveFeed();
		Rss_1585588758_ecfffdd083 screen = openFromLauncher();
		runRequestedFetch(screen, 1);
		for (String date : new String[] { "Tue", "Wed" }) {
			// Replaces only the first pubDate, which is the single item's; the pattern \w+ matches
			// whichever day name was served last.
			feed = feed.replaceFirst("<pubDate>\\w+<", "<pubDate>" + date + "<");
			shadowOf(screen).clickMenuItem(R.id.refresh);
			// Still one row: the linkless item is expected to be matched by its title and updated,
			// not added again.
			runRequestedFetch(screen, 1);
		}
		assertEquals("Letters", rowTitle(screen, 0));
		// The row shows the last served pubDate, so each refresh replaced the stored date.
		assertEquals("Wed", ((TextView) row(screen, 0).findViewById(R.id.date)).getText().toString());
	}

	@Test
	public void tappingTheSecondItemOpensTheDetailScreenOnIt() throws Exception {
		serveFeed();
		Rss_1585588758_ecfffdd083 screen = openFromLauncher();
		runRequestedFetch(screen, 3);

		// Position 1 is the item titled Second.
		row(screen, 1).performClick();

		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(Rss_1585588758_ecfffdd083_Detail.class.getName(), opened.getComponent().getClassName());
		Rss_1585588758_ecfffdd083_Detail detail = Robolectric.buildActivity(Rss_1585588758_ecfffdd083_Detail.class, opened)
				.setup().get();
		assertEquals("Second", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		assertEquals("Tue, 07 Apr 2020 10:00:00 +0000", ((TextView) detail.findViewById(R.id.date)).getText().toString());
		// trim allows for whitespace around the text rendered from the paragraph markup.
		assertEquals("About Second", ((TextView) detail.findViewById(R.id.description)).getText().toString().trim());

		// The detail screen's link button must pass the item's link to a viewer as ACTION_VIEW.
		detail.findViewById(R.id.open_link).performClick();
		Intent view = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/2", view.getDataString());
	}

	@Test
	public void shareOffersTheItemsLink() throws Exception {
		serveFeed();
		Rss_1585588758_ecfffdd083 screen = openFromLauncher();
		runRequestedFetch(screen, 3);

		row(screen, 2).findViewById(R.id.share).performClick();

		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the item's link followed by a colon and a space, with nothing after
		// it for this feed.
		assertEquals("http://127.0.0.1/3: ", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void unreachableFeedEndsWithTheSpinnerStoppedAndNoItems() throws Exception {
		// No serveFeed here, so connecting to the configured address fails.
		Rss_1585588758_ecfffdd083 screen = openFromLauncher();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.loading).getVisibility());
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

		// Zero items are expected, and the loop still idles at least seven times before the check.
		runRequestedFetch(screen, 0);

		assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
		// After the failure, the refresh item no longer has its action view expanded.
		assertFalse(refresh.isActionViewExpanded());
		// A failed fetch must not start a further service request.
		assertNull(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
