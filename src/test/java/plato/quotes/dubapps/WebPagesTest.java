/*
 * Checks the six web page screens under Robolectric. Each page is opened through the launcher as
 * in the app, then driven by calling the WebViewClient and download listener that the page set on
 * its WebView. URLs go straight into shouldOverrideUrlLoading, and the results are read from the
 * intents and toasts the shadows record, so no real apps or network are used. Most tests loop over
 * PAGES, so every page must behave alike except where a branch names one page. The helpers read
 * views and the client from the activity that open returns, so open comes first.
 */
package plato.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;

/** The six web pages, each opened from the launcher as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	/**
	 * Each class must appear in the launcher's class-name array and have an asset folder named
	 * after its simple name.
	 */
	private static final Class<?>[] PAGES = { Custompage642861.class, Custompage642863.class,
			Custompage889659.class, Custompage889661.class, Custompage889667.class,
			Custompage_1586516471_51804a8c78.class };

	/** A page as the launcher opens it: its entry tapped, the intent it starts run. */
	private static Activity open(Class<?> page) {
		// A new MainActivity on each call keeps the queue of started activities separate from one
		// page to the next.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.list);
		// The list position is taken to equal the index in this array.
		int position = Arrays.asList(main.getParentClassNamesArray()).indexOf(page.getName());
		list.performItemClick(null, position, position);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(page.getName(), intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(page.asSubclass(Activity.class), intent).setup().get();
		// Runs anything the page posted to the main looper during setup before the test inspects
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.webView1);
	}

	private static WebViewClient client(Activity activity) {
		// Null if the page set no client, and then callers throw.
		return shadowOf(webView(activity)).getWebViewClient();
	}

	private static String startPage(Class<?> page) {
		// The start page is index.html inside the asset folder named after the class's simple
		// name.
		return "file:///android_asset/" + page.getSimpleName() + "/index.html";
	}

	@Test
	public void eachPageOpensFromTheLauncherAndLoadsItsStartPage() throws Exception {
		for (Class<?> page : PAGES) {
			Activity activity = open(page);
			assertTrue(webView(activity) instanceof ExtendedWebView);
			assertEquals(startPage(page), shadowOf(webView(activity)).getLastLoadedUrl());
			// Reading one byte shows the asset exists and is not empty; open throws if it is
			// missing.
			try (InputStream in = activity.getAssets().open(page.getSimpleName() + "/index.html")) {
				assertTrue(in.read() >= 0);
			}
			String title = String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
			// The toolbar title must equal the app name for the theme the activity resolves.
			assertEquals(ThemeResolver.getAppName(activity, ThemeResolver.resolveThemeId(activity)), title);
		}
	}

	@Test
	public void linksGoToTheAppsThatTakeThem() {
		for (Class<?> page : PAGES) {
			Activity activity = open(page);
			WebViewClient client = client(activity);
			WebView view = webView(activity);

			// A tel URL written with slashes is expected as a dial intent with the slashes
			// removed.
			assertTrue(client.shouldOverrideUrlLoading(view, "tel://555-0100"));
			Intent dial = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			assertEquals("tel:555-0100", dial.getDataString());

			// Both mailto and geo links are expected to go out as ACTION_VIEW with the URL
			// unchanged.
			for (String link : new String[] { "mailto:info@example.com", "geo:0,0?q=Athens" }) {
				assertTrue(client.shouldOverrideUrlLoading(view, link));
				Intent viewer = shadowOf(activity).getNextStartedActivity();
				assertEquals(Intent.ACTION_VIEW, viewer.getAction());
				assertEquals(link, viewer.getDataString());
			}

			assertTrue(client.shouldOverrideUrlLoading(view, "sms:555-0100?body=Hello"));
			Intent sms = shadowOf(activity).getNextStartedActivity();
			if (page == Custompage642863.class) {
				// This page hands every link it does not show itself to the browser.
				assertEquals(Intent.ACTION_VIEW, sms.getAction());
				assertEquals("sms:555-0100?body=Hello", sms.getDataString());
			} else {
				// Other pages send the number alone as SENDTO data and move the body query value
				// into the sms_body extra.
				assertEquals(Intent.ACTION_SENDTO, sms.getAction());
				assertEquals("sms:555-0100", sms.getDataString());
				assertEquals("Hello", sms.getStringExtra("sms_body"));
			}

			// Returning false keeps web and asset links inside the WebView.
			assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/"));
			assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/" + page.getSimpleName() + "/more.html"));
		}
	}

	@Test
	public void aLinkNoAppTakesShowsItsToast() {
		for (Class<?> page : PAGES) {
			Activity activity = open(page);
			// With activity checking on, starting an intent that no activity resolves throws,
			// which is the case where the toasts appear.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "mailto:info@example.com"));
			assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
			// An andromo link that names no known screen must fail with a toast that quotes the
			// URL.
			assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "andromo://NoSuchScreen/a.html"));
			assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen/a.html"),
					ShadowToast.getTextOfLatestToast());
			// A download that no app views, and no browser opens either.
			shadowOf(webView(activity)).getDownloadListener().onDownloadStart("https://example.com/a.zip", "", "", "application/zip", 1);
			assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
			// Turned off again so the next page can be opened without resolving activities.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		}
	}

	@Test
	public void anAppLinkOpensTheNamedPageAtItsAssetPage() {
		Activity activity = open(Custompage642861.class);
		// The link's host names the target page class, and its path is the asset page to open
		// there.
		assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "andromo://Custompage889659/more.html"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Custompage889659.class.getName(), intent.getComponent().getClassName());

		Activity target = Robolectric.buildActivity(Custompage889659.class, intent).setup().get();
		// The target loads the asset page named in the link instead of its index.html.
		assertEquals("file:///android_asset/Custompage889659/more.html", shadowOf(webView(target)).getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsTheCurrentPageAndShowsProgressWhileLoading() {
		for (Class<?> page : PAGES) {
			Activity activity = open(page);
			WebView view = webView(activity);
			MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
			String current = "file:///android_asset/" + page.getSimpleName() + "/more.html";

			// Starting a load expands the refresh item's action view, and finishing collapses it.
			client(activity).onPageStarted(view, current, null);
			assertTrue(refresh.isActionViewExpanded());
			client(activity).onPageFinished(view, current);
			assertFalse(refresh.isActionViewExpanded());

			// The view is moved to another URL, so refresh is shown to reload the page last
			// started rather than whatever the view holds now.
			view.loadUrl("about:blank");
			assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
			assertEquals(current, shadowOf(view).getLastLoadedUrl());
		}
	}

	@Test
	public void aFailedMainLoadOffersRetryWhichLoadsThePageAgain() {
		for (Class<?> page : PAGES) {
			Activity activity = open(page);
			WebView view = webView(activity);
			String current = startPage(page);
			client(activity).onPageStarted(view, current, null);

			// A failed image or script of the page leaves the page and shows no dialog.
			ShadowDialog.reset();
			client(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.com/a.png");
			assertEquals(current, shadowOf(view).getLastLoadedUrl());
			assertNull(ShadowDialog.getLatestDialog());

			// An error for the page's own URL blanks the view and shows a dialog whose positive
			// button retries the load.
			client(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", current);
			assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertNotNull(dialog);
			assertTrue(dialog.isShowing());
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Lets a retry posted to the main looper run before the check.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(current, shadowOf(view).getLastLoadedUrl());
		}
	}

	@Test
	public void backStepsThroughTheHistoryBeforeLeaving() {
		for (Class<?> page : PAGES) {
			Activity activity = open(page);
			WebView view = webView(activity);
			// The start page, then a link followed from it.
			shadowOf(view).pushEntryToHistory(startPage(page));
			shadowOf(view).pushEntryToHistory("file:///android_asset/" + page.getSimpleName() + "/more.html");

			// With two history entries, back steps back once and keeps the activity open.
			pressBack(activity);
			assertEquals(1, shadowOf(view).getGoBackInvocations());
			assertFalse(activity.isFinishing());

			// The first entry has nothing before it, so back now finishes the activity without
			// another goBack.
			pressBack(activity);
			assertEquals(1, shadowOf(view).getGoBackInvocations());
			assertTrue(activity.isFinishing());

			// Once the page's renderer is gone, back leaves the page.
			Activity again = open(page);
			// Passes null as the detail argument.
			client(again).onRenderProcessGone(webView(again), null);
			pressBack(again);
			assertTrue(again.isFinishing());
		}
	}

	/**
	 * Sends both the down and the up event, since back handling may act on either one.
	 */
	private static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
