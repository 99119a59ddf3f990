/*
 * Hosts a WebView page that opens either a configured start URL or an app asset page named by a
 * launch extra. Link taps go through CustomWebViewClient.handleUrl, which sends phone, mail, map,
 * market, video and app-specific links to other apps and keeps ordinary web links in the view.
 * When the main page fails to load, the client shows a retry dialog. Geolocation prompts from
 * CustomWebChromeClient may need a runtime permission request, so the pending callback and origin
 * are stored in fields that onRequestPermissionsResult answers later. The activity passes pause
 * and resume to the WebView and the cookie syncer, and tracks pageUrl, pageLoading and resumed for
 * refresh and dialogs.
 */
package plato.quotes.dubapps;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage889661 extends AndromoActivity {
	/**
	 * Fine and coarse location are always requested together, with request code 1, which
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
	private static ActivityHelper andromoHelper = new ActivityHelper();
	/**
	 * Controls both the WebView geolocation setting in onCreate and the prompt handler. While it
	 * is false, every origin's location request is denied without asking.
	 */
	private boolean geolocationEnabled = false;
	MenuItem refreshItem;
	/**
	 * -1 means the theme is not resolved yet; onCreate resolves it only while the value is still
	 * -1.
	 */
	int themeResId = -1;
	private int savedColor = -1;
	WebView webView;


/**
 * Answers the WebView's storage-quota and geolocation-permission requests on behalf of this
 * activity.
 */
final class CustomWebChromeClient extends WebChromeClient
	{
		private CustomWebChromeClient()
		{
			
		}
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's estimated need and ignores the quota passed in. For example,
			// an estimate of 5,000,000 bytes becomes a 10,000,000-byte quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// The third argument is false, so the denial is not remembered and the page may ask
			// again.
			if (geolocationEnabled == false) {
				callback.invoke(origin, false, false);
				return;
			}
			// Both permissions must already be granted to allow the request at once; nothing is
			// retained, so later prompts run this check again.
			if (ContextCompat.checkSelfPermission(Custompage889661.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && 
					     ContextCompat.checkSelfPermission(Custompage889661.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
						callback.invoke(origin, true, false);
						return;
			}
			// Stored so the dialog listeners or onRequestPermissionsResult can answer later; a
			// second prompt before an answer overwrites the first.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;
			// The explanation dialog appears only when the system says a rationale should be
			// shown; otherwise permissions are requested directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage889661.this, "android.permission.ACCESS_FINE_LOCATION") || 
				    ActivityCompat.shouldShowRequestPermissionRationale(Custompage889661.this, "android.permission.ACCESS_COARSE_LOCATION")) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener(){
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
								// -1 is DialogInterface.BUTTON_POSITIVE. OK starts the system
								// request, whose answer comes back through
								// onRequestPermissionsResult with code 1.
								case -1:
									ActivityCompat.requestPermissions(Custompage889661.this, locationPermissions, 1);
									break;
								// -2 is DialogInterface.BUTTON_NEGATIVE, so Cancel denies the
								// origin right away.
								case -2:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								default:
									break;
								}
							}
						};
						// Dismissing the dialog with Back or an outside tap also denies, so the
						// page's location request does not stay unanswered.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
							public void onCancel(final DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Custompage889661.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
			} else ActivityCompat.requestPermissions(Custompage889661.this, locationPermissions, 1);
		}
	}
	
	/**
	 * When true, sms links skip their own branch and every non-web link goes through the
	 * external-handler branch of handleUrl.
	 */
	private boolean useExternalHandler = false;
/**
 * Routes navigation and reports load state. lastUrl holds the most recent URL handled, so the
 * about:blank case can replay it after the offline page.
 */
final class CustomWebViewClient extends WebViewClient {String lastUrl = "";
	/**
	 * Acts only when the failed URL is the main page in pageUrl, so failed subresources are
	 * ignored. It replaces the error page with about:blank.
	 */
	private void showOfflineDialog(final WebView webView, final String origUrl) {
			if (pageUrl != null && pageUrl.equals(origUrl)) {
				webView.loadUrl("about:blank");
				// No dialog while paused or finishing, because it would show over an activity that
				// is not visible or is closing.
				if (resumed && isFinishing() == false) {
					// If the user has pressed back from the main page, do not show the dialog - we are going to close.
					AlertDialog.Builder builder = new AlertDialog.Builder(Custompage889661.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Retry loads pageUrl, which still holds the real page because
							// onPageStarted never stores about:blank.
							if (pageUrl != null) webView.loadUrl(pageUrl);
						}  
					};
					builder.setPositiveButton("Retry", listener);
					listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}  
					};
					builder.setNegativeButton("Cancel", listener);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		}
		/**
		 * Sets lastUrl before trying, even if the launch fails. Any exception shows a toast and
		 * returns false.
		 */
		private boolean launchIntentForUri(final Uri uri, final String scheme) {
			lastUrl = uri.toString();
			try
			{
				final Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
			}
			catch (final Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}
		
		
		/**
		 * Returns true when the URL was consumed (sent to another app or handled here) and false
		 * to let the WebView load it. Checks run in order: app URIs first, then the fixed schemes,
		 * then the external handler, then in-view loading.
		 */
		private boolean handleUrl(final WebView view, final Uri uri) {
			final String scheme = uri.getScheme();
			final String origUrl = uri.toString();
			// Andromo links are opened outside the WebView.
			if (UriChecks.isAppUri(uri))
			{
				if (!IntentHelper.openUriExternally(Custompage889661.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,  UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;				
			}

			// Handle some obvious link types.
			else if ("tel".equals(scheme))
			{
				// ACTION_DIAL opens the dialer with the number filled in and does not place the
				// call.
				launchIntentWithAction(Intent.ACTION_DIAL, UriFactory.transform(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				// Used only while useExternalHandler is false; otherwise sms links fall into the
				// external-handler branch below.
				launchIntentForUri(UriFactory.transform(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				launchIntentWithAction(Intent.ACTION_VIEW, UriFactory.transform(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				launchIntentWithAction(Intent.ACTION_VIEW, UriFactory.transform(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				launchIntentWithAction(Intent.ACTION_VIEW, UriFactory.transform(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchIntentWithAction(Intent.ACTION_VIEW, UriFactory.transform(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (useExternalHandler)
			{
				// Web URIs stay in the view. Other URIs are converted by UriFactory.toExternalUri
				// and opened outside. A missing handler only shows a toast and still returns true,
				// so the WebView never tries to load the scheme.
				Uri fixedUri = null;
				try
				{
					if (UriChecks.isWebUri(uri))
					{
						lastUrl = origUrl;
						return false;
					}
					else
					{
						fixedUri = UriFactory.toExternalUri(uri);
						final String url = fixedUri.toString();
						try
						{
							IntentHelper.openUrl(view.getContext(), url);
						}
						catch (final ActivityNotFoundException e)
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = url;
						return true;
					}
				}
				catch (Exception e)
				{
					// If fixedUri is set, the conversion worked and a later step threw, so the
					// converted URI is shown and recorded instead of the original.
					if (UriChecks.isWebUri(uri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shortenDisplayString(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					}
					else if (fixedUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(fixedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = fixedUri.toString();
						return true;
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();						
					}
					lastUrl = origUrl;
					return true;
				}
			}
			else
			{
				// Let the WebView handle the internal webkit asset URL.
				if ("file:///android_asset/webkit/".equals(origUrl))
				{
					// The WebView's own internal asset URL must load in place.
					return false;
				}
				
				// Fix back to device button after offline page is shown.
				else if ("about:blank".equalsIgnoreCase(origUrl))
				{
					// The offline dialog leaves about:blank in history, so going back lands here.
					// If lastUrl used an external scheme, it is dispatched again (a mailto link
					// reopens the mail app); otherwise it is reloaded in the view. Either way
					// about:blank itself is consumed.
					Uri lastUri = Uri.parse(lastUrl);
					boolean navAway = false;
					if (lastUri != null)
					{
						String s = lastUri.getScheme();
						if ("andromo".equals(s) || "tel".equals(s) || "mailto".equals(s) || "geo".equals(s) || "market".equals(s) || 
							"vnd.youtube".equals(s) || "sms".equals(s) || "smsto".equals(s))
							navAway = true;
					}
					if (navAway)
						handleUrl(view, lastUri);
					else
						view.loadUrl(lastUrl);
					
				}
				
				else
				{
					// Otherwise just load the link in the webpage.
					lastUrl = origUrl;
					return false;
				}
			}
			// Reached only from the about:blank branch.
			return true;
		}
		
		/**
		 * Sets lastUrl before launching. An errorMessageId of 0 suppresses the failure toast, and
		 * the method still returns false.
		 */
		private boolean launchIntentWithAction(final String action, final Uri uri, final int errorMessageId) {
			lastUrl = uri.toString();
			try
			{
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
			}
			catch (final Exception e)
			{
				if (errorMessageId != 0)
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}		@Override
		public void onLoadResource(WebView view, String url) {
			
		}

		/**
		 * Stops the loading indicator started by refreshMenuItem and flushes cookies. Clearing
		 * history after about:blank means Back then leaves the activity instead of returning to
		 * the failed page.
		 */
		@Override
		public void onPageFinished(final WebView webView, final String url) {
			pageLoading = false;
			if ((refreshItem != null)) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank"))
				webView.clearHistory();
		}

		/**
		 * about:blank is skipped so pageUrl keeps the last real page for Retry and the refresh
		 * menu.
		 */
		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			if (url.equals("about:blank")==false) {
				pageUrl = url;
			}
			pageLoading = true;
			refreshMenuItem();
		}
		/**
		 * The older error callback. Both overloads pass to showOfflineDialog, which filters by
		 * pageUrl.
		 */
		@Override
		public void onReceivedError(final WebView webView, final int errorCode, final String description, final String url) {
			showOfflineDialog(webView, url);
		}
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(final WebView webView, final WebResourceRequest request, final WebResourceError error) {
			int errorCode = error.getErrorCode();
			final String url = request.getUrl().toString();
			showOfflineDialog(webView, url);
		}
		/**
		 * Returning true tells the system the renderer crash was handled, so the app process is
		 * not killed. Nulling the field makes later null checks in onKeyDown, refresh, save and
		 * callWebViewMethod skip the dead view.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		/**
		 * Newer-API overload; both overloads pass through handleUrl, so routing rules live in one
		 * place.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			final Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String theUrl) {
			// A null or empty URL is consumed, so nothing loads.
			if (theUrl == null || theUrl.equals(""))
			{
				lastUrl = theUrl;
				return true;
			}
			final Uri uri = Uri.parse(theUrl);
			return handleUrl(view, uri);
		}	}
	/**
	 * The last page started other than about:blank; null until the first page starts.
	 */
	private String pageUrl;
	private boolean pageLoading = false;
	/**
	 * True between onResume and onPause; showOfflineDialog reads it.
	 */
	private boolean resumed;
	private boolean zoomEnabled = true;
	/**
	 * An expanded action view serves as the loading indicator, and onPageFinished collapses it.
	 */
	protected final void refreshMenuItem() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage889661_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return andromoHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (themeResId == -1)
			themeResId = ThemeResolver.resolveThemeId(this);

			setToolbarTitle(R.string.Custompage889661_activity_title);

		// The syncer must be created before getInstance is called in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new CustomWebChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new CustomWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are kept under the app's private data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed-content and third-party-cookie settings exist only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// zoomEnabled drives five settings together: pinch zoom stays on while the on-screen zoom
		// buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);


		// First tries to open the file with an app for its MIME type, then tries the URL itself,
		// and shows a toast only if both fail.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
				final Intent intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (final ActivityNotFoundException e)
				{
					// If no app handles the download, open the URL instead.
					try
					{
						IntentHelper.openUrl(webView.getContext(), url);
					}
					catch (final ActivityNotFoundException e2)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String navigationPage = "";

		// A missing extra gives null, which is treated the same as an empty string.
		final Intent launchIntent = getIntent();
		if (launchIntent != null)
			navigationPage = launchIntent.getStringExtra("plato.quotes.dubapps.NAVIGATION_PAGE");

		if ((navigationPage == null) || navigationPage.equals("")) {
			if (savedInstanceState != null) {
				// A saved state restores the WebView's history instead of reloading the start
				// page.
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Custompage889661_webview_content));
			}
		} else {
			String url = "file:///android_asset/Custompage889661" + navigationPage;
			// Anything outside android_asset or containing ".." falls back to the configured start
			// page.
			if (isAssetPageUrl(url)) {
				webView.loadUrl(url);
			} else {
				webView.loadUrl(getString(R.string.Custompage889661_webview_content));
			}
		}

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		// The menu can be created after a load has started, so the indicator is expanded here if
		// pageLoading is already true.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			refreshMenuItem();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, layout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// If it didn't handle pressing BACK, allow the superclass to handle it
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			if (webView != null) {
				// Loads pageUrl rather than reloading, because after an error the current page is
				// about:blank.
				if (pageUrl != null) {
					webView.loadUrl(pageUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Calls the WebView's no-argument onPause by name; if the method is missing or fails, the
		// call is silently skipped.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Only request code 1 with a pending prompt is handled here; every other result goes to
		// the superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean permissionGranted = true;
			// An empty result array counts as a denial, and so does any single denial. For
			// example, [GRANTED, DENIED] gives false.
			if (grantResults.length > 0) {
				for (final int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						permissionGranted = false;
						break;
					}
				}
			} else {
				permissionGranted = false;
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
			// Cleared so a later permission result cannot answer a prompt twice.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		// Saves the WebView's history into the bundle, which onCreate passes to restoreState.
		if (webView != null) {
			webView.saveState(bundle);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Accepts only file URIs whose path starts with /android_asset/ and contains no ".." segment.
	 * For example, /android_asset/Custompage889661/../x is rejected.
	 */
	private static boolean isAssetPageUrl(final String url) {
		final Uri uri = Uri.parse(url);
		final String path = uri.getPath();
		if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith("/android_asset/")) {
			return false;
		}
		// Splits on both forward slash and backslash, so a backslash-separated ".." is also
		// caught.
		for (final String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The call is made by name through reflection; a null webView is skipped and any reflection
	 * failure is ignored.
	 */
	private void callWebViewMethod(final String methodName) {
		if (webView != null) {
			try {
				final Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (final NoSuchMethodException e) { } catch (final IllegalAccessException e) { } catch (final InvocationTargetException e) { }
		}
	}
	/**
	 * Filled by CustomWebChromeClient when a runtime permission request is needed, and answered
	 * then cleared in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
}
