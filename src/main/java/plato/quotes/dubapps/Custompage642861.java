/*
 * Shows one web page in a WebView and decides, by URL scheme, whether each link loads in place or
 * goes to another app through an intent. The page comes from an asset path given in the launching
 * intent, from saved state, or from a string resource. CustomWebViewClient routes links, reacts to
 * load errors and drives the refresh menu item, and CustomChromeClient answers geolocation
 * prompts. The two clients and the activity share state: currentUrl is set when a page starts and
 * read by the error retry and refresh paths, resumed gates the error dialog, and
 * geoCallback/geoOrigin carry a pending location prompt until onRequestPermissionsResult answers
 * it.
 */
package plato.quotes.dubapps;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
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

public class Custompage642861 extends AndromoActivity {
	/**
	 * Static, so every instance shares it; only isParentReachable uses it, with "material".
	 */
	private static AndromoActivity.ActivityHelper reachabilityChecker = new AndromoActivity.ActivityHelper();
	/**
	 * Pending geolocation prompt, stored when permissions must be requested and invoked then
	 * cleared in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	MenuItem refreshItem;
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeResolver only while it still holds
	 * -1.
	 */
	int activityId = -1;
	private int pendingCode = -1;
	/**
	 * Last main-frame URL that started loading other than about:blank; the error handler, its
	 * Retry button and the refresh item all reload it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the error dialog is shown only while it is true.
	 */
	private boolean resumed;
	/**
	 * When true, sms links skip the in-app branch and non-web links are converted and handed to
	 * another app instead of loading here.
	 */
	private boolean openExternally = false;
	/**
	 * True from onPageStarted to onPageFinished, so a menu created mid-load can still show the
	 * loading state.
	 */
	private boolean loadingPage = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	WebView webView;

	final class CustomWebViewClient extends WebViewClient {
		/**
		 * Last URL routed or handed off; starts empty and is replayed when the WebView navigates
		 * to about:blank.
		 */
		String lastUrl = "";

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer-API overload; passes the request Uri straight to handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed: recorded and never loaded.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * Returns true when the URL is consumed here, so the WebView won't load it, and false to
		 * let it load. Checks run in a fixed order: app URIs, tel, sms, mailto, geo, market,
		 * vnd.youtube, the openExternally branch, the webkit asset, about:blank, then a plain
		 * load. So a tel link opens the dialer even when openExternally is set.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			// App URIs are consumed even when no app opens them; the user then gets a toast naming
			// the link.
			if (UriChecks.isAppUri(uri)) {
				if (!IntentHelper.openUriExternally(Custompage642861.this, uri))
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// Uses the DIAL action, so the number is shown in the dialer and not called.
				launchIntentWithFallback("android.intent.action.DIAL", UriFactory.transform(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			boolean sendingSms = "sms".equals(scheme) || "smsto".equals(scheme);
			// With openExternally set, sms links fall through to the external branch below.
			if (!openExternally && sendingSms) {
				launchIntent(UriFactory.transform(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchIntentWithFallback("android.intent.action.VIEW", UriFactory.transform(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchIntentWithFallback("android.intent.action.VIEW", UriFactory.transform(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				launchIntentWithFallback("android.intent.action.VIEW", UriFactory.transform(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback("android.intent.action.VIEW", UriFactory.transform(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// general http urls opening externally
			if (openExternally) {
				// Declared outside the try so the catch can tell how far the hand-off got before
				// failing.
				Uri httpCapable = null;
				String opened = null;
				try {
					// Web URIs still load inside the WebView even with openExternally set.
					if (UriChecks.isWebUri(uri)) {
						lastUrl = urlString;
						return false;
					}

					httpCapable = UriFactory.toExternalUri(uri);
					opened = httpCapable.toString();

					try {
						IntentHelper.openUrl(view.getContext(), opened);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = opened;
					return true;
				}
				catch (Exception e) {
					// Picks the toast text by progress: the web URI itself, the converted URI if
					// conversion succeeded, else the original URI.
					if (UriChecks.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriChecks.shortenDisplayString(UriChecks.toDisplayString(uri))),
								Toast.LENGTH_SHORT).show();

						lastUrl = urlString;
						return true;
					}

					if (httpCapable != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriChecks.toDisplayString(httpCapable)),
								Toast.LENGTH_SHORT).show();

						lastUrl = opened;
						return true;
					}

					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();

					lastUrl = urlString;
					return true;
				}
			}

			// Returning false lets the WebView load this asset page itself.
			if ("file:///android_asset/webkit/".equals(urlString))
				return false;

			// retry links
			if ("about:blank".equalsIgnoreCase(urlString)) {
				// about:blank is loaded after a load error, so this replays the last routed URL.
				// For example, after a tel link lastUrl holds the transformed tel URI; its scheme
				// is special, so it goes back through handleUrl instead of loadUrl.
				Uri savedUri = Uri.parse(lastUrl);

				boolean isSpecial = (savedUri != null) && (
						"andromo".equals(savedUri.getScheme()) ||
								"tel".equals(savedUri.getScheme()) ||
								"mailto".equals(savedUri.getScheme()) ||
								"geo".equals(savedUri.getScheme()) ||
								"market".equals(savedUri.getScheme()) ||
								"vnd.youtube".equals(savedUri.getScheme()) ||
								"sms".equals(savedUri.getScheme()) ||
								"smsto".equals(savedUri.getScheme()));

				if (isSpecial)
					handleUrl(view, savedUri);
				else
					view.loadUrl(lastUrl);

				return true;
			}

// Ordinary link: remember it and let the WebView load it.
lastUrl = urlString;

return false;
		}

	/**
	 * Records lastUrl before trying, so an about:blank replay reaches this URI even if the launch
	 * fails. An errorMessage of 0 suppresses the toast. Callers ignore the boolean.
	 */
	private boolean launchIntentWithFallback(String action, Uri uri, int errorMessage)
	{
		lastUrl = uri.toString();

		try {
			Intent intent = new Intent(action, uri);
			startActivity(intent);
			return true;
		}
		catch (Exception e0) {
			if (errorMessage != 0)
				Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
		}

		return false;
	}

		/**
		 * Unlike launchIntentWithFallback, the intent comes from IntentHelper.createIntent with
		 * the scheme, and a failed launch always shows the generic toast.
		 */
		private boolean launchIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;

			}
			catch (Exception e0) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String urlString) {
			return super.shouldInterceptRequest(view, urlString);
		}

		public void onLoadResource(WebView view, String urlString) { }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, final String url) {
			handleLoadError(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		/**
		 * Acts only when the failing URL is the page in currentUrl, so failed subresources are
		 * ignored. Loading about:blank replaces the error page without changing currentUrl,
		 * because onPageStarted skips about:blank, so Retry reloads the failed page. The dialog is
		 * skipped while the activity is paused or finishing.
		 */
		private void handleLoadError(final WebView view, final String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");

				if (resumed && !isFinishing()) {
					AlertDialog.Builder alert = new AlertDialog.Builder(Custompage642861.this);
					alert.setTitle("No Internet connection");
					alert.setMessage("Please check your connection and try again.");
					alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (currentUrl != null)
								view.loadUrl(currentUrl);
						}
					});
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					alert.create().show();
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state begun in onPageStarted, flushes cookies, and clears history
			// on about:blank so back does not return to the blank error page.
			loadingPage = false;
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);

			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so currentUrl keeps the real page for retry and refresh.
			if (!url.equals("about:blank"))
				currentUrl = url;

			loadingPage = true;
			refreshMenuIcon();
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroys and drops the view; returning true tells WebView the crash was handled so
			// the app keeps running. The null checks in onKeyDown, onOptionsItemSelected,
			// invokeWebViewMethod and onSaveInstanceState cover the dropped view.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
	}

	final class CustomChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation disabled, the else branch at the end denies at once. With both
			// location permissions held, the origin is allowed with retain false, so it is asked
			// again next time. Otherwise the callback is stored and permissions are requested with
			// code 1, either directly or after an explanatory dialog when the system says a
			// rationale should be shown.
			if(geolocationEnabled) {
if (ContextCompat.checkSelfPermission(Custompage642861.this,"android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
							ContextCompat.checkSelfPermission(Custompage642861.this,"android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
					{
						callback.invoke(origin, true, false);
			return;
					}
			else
			{
				geoCallback = callback;
geoOrigin = origin;

	if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage642861.this,"android.permission.ACCESS_FINE_LOCATION") &&
								!ActivityCompat.shouldShowRequestPermissionRationale(Custompage642861.this,"android.permission.ACCESS_COARSE_LOCATION")){

					ActivityCompat.requestPermissions(Custompage642861.this, locationPermissions, 1);
					return;
				}

				String promptMessage = getString(R.string.location_permission_request);

				// OK requests the permissions; Cancel denies the pending origin.
				DialogInterface.OnClickListener options = new DialogInterface.OnClickListener() {
					/**
					 * This method will be invoked when a button in the dialog is clicked.
					 *
					 * @param dialog The dialog that received the click.
					 * @param which  The button that was clicked (e.g.
					 *               {@link DialogInterface#BUTTON_POSITIVE}).
					 */
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Custompage642861.this, locationPermissions, 1);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								geoCallback.invoke(geoOrigin, false, false);
							default:
		}
					}
				};

				// Dismissing the dialog by back or an outside tap also denies the origin.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						geoCallback.invoke(geoOrigin, false, false);
					}
				};

				AlertDialog dialog = new AlertDialog.Builder(Custompage642861.this)
						.setMessage(promptMessage)
						.setPositiveButton(android.R.string.ok, options)
						.setNegativeButton(android.R.string.cancel, options)
						.setOnCancelListener(cancelListener)
						.create();

				dialog.show();
			}
		}
	else
	callback.invoke(origin, false, false);
	}
}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/*
		 * Utility method for operations performed on the underlying WebView instance. The operation
		 * is only performed when the WebView has not been destroyed.
		 */
	private void invokeWebViewMethod(String methodName) {
		// Calls a no-argument WebView method by name through reflection; lookup or invocation
		// failures are ignored, and nothing runs once the view is destroyed.
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException nsme) {
			} // tried our best
			catch (IllegalAccessException iae) {
			} // tried our best
			catch (InvocationTargetException ite) {
			} // tried our best
		}
	}

	/**
	 * Expands the refresh item's action view as a loading indicator; onPageFinished collapses it.
	 */
	protected final void refreshMenuIcon() {
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Custompage642861_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Custom Page"; }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() { return reachabilityChecker.isReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onBackPressed() { super.onBackPressed(); }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (activityId == -1) {
			activityId = ThemeResolver.resolveThemeId(this);
		}
		this.setToolbarTitle(R.string.Custompage642861_activity_title);

		// Creates the cookie sync instance that onPause, onResume and onPageFinished later fetch
		// with getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView)this.findViewById(R.id.webView1);
		// Both clients are attached before any loadUrl below, so the first page is already routed
		// through them.
		webView.setWebChromeClient(new CustomChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new CustomWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web database files go under the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed content and third-party cookies need explicit settings from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// enable plugins
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// zoomEnabled drives all four zoom-related settings together; on-screen zoom buttons stay
		// hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads open in a viewer for their MIME type first, then through IntentHelper.openUrl,
		// and a toast appears if neither finds an app.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String analyticsUrl = "";
		Intent intent = getIntent();
		if (intent != null)
			analyticsUrl = intent.getStringExtra("plato.quotes.dubapps.NAVIGATION_PAGE");

		if (analyticsUrl != null && !analyticsUrl.equals("")) {
			analyticsUrl = "file:///android_asset/Custompage642861" + analyticsUrl;
			webView.loadUrl(analyticsUrl);
		}
		else {
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Custompage642861_webview_content));
		}
// Loads the banner into the layout's ad container.
LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
AdLoader.loadBanner(this, contentAdLayout);
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so the WebView client can expand and collapse it; a menu built mid-load shows the
		// loading state at once.
		refreshItem = menu.findItem(R.id.refresh);

		if (loadingPage)
			refreshMenuIcon();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		// Reloads the banner when the base activity signals a delayed ad load.
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through web history first and leaves the activity only when no history
		// remains.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				// Loading currentUrl rather than reload() means refresh after an error, while
				// about:blank is showing, returns to the failed page.
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}

			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pauses the WebView, stops cookie syncing and clears resumed so no error dialog appears
		// while paused.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Code 1 matches the location requests. Access is granted only if results are
			// non-empty and every entry is granted, so an empty result denies. The pending
			// callback is cleared so each prompt is answered once; without one, the result goes to
			// the base class.
			case 1: {
				if (geoCallback != null && geoOrigin != null) {
					boolean granted = true;

					if (grantResults.length > 0) {
						for (int grantResult : grantResults) {
							if (grantResult != PackageManager.PERMISSION_GRANTED) {
								granted = false;
break;
							}
						}
					}
					else
						granted = false;

					geoCallback.invoke(geoOrigin, granted, false);
					geoCallback = null;
					geoOrigin = null;
					return;
				}
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				return;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
}
}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Mirrors onPause: resumes the WebView, restarts cookie syncing and sets resumed.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the WebView's state is written to outState; onCreate restores it when no navigation
		// extra is given.
		if (webView != null)
			webView.saveState(outState);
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
	protected void setContentView() { setContentView(R.layout.webview_main); }
}
