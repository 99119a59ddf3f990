/*
 * Shows one in-app web page in a WebView and routes each link the page follows either back into
 * the WebView or out to other apps through intents. onCreate configures the WebView, attaches
 * PageWebViewClient and PageWebChromeClient, and loads a bundled asset path from the launching
 * intent, the saved WebView state or a default URL string resource. PageWebViewClient keeps its
 * own lastUrl and updates the activity's pageUrl, loading flag and refresh menu item as pages
 * start and finish; a failure of the current page swaps it for a blank page and offers a retry
 * dialog. PageWebChromeClient parks a pending geolocation callback in geoCallback and geoOrigin,
 * which onRequestPermissionsResult later answers and clears. The pause and resume callbacks
 * forward to the WebView, toggle cookie syncing and set the resumed flag that gates dialogs.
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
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

public class Custompage889659 extends AndromoActivity {

    /**
     * Set in onCreate and set back to null by onRenderProcessGone after it is destroyed, so the
     * other methods check it for null before use.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs; its action view is expanded while a page loads and
     * collapsed when the page finishes.
     */
    MenuItem refreshItem;
    /**
     * Last URL other than about:blank whose load started; the refresh item and the retry button
     * reload it, and only errors for this exact URL raise the no-connection dialog.
     */
    private String pageUrl;
    /**
     * customSchemeHandling makes handleUrl send every non-web link outside the WebView; resumed is
     * true only between onResume and onPause and keeps dialogs from showing otherwise; with
     * geolocationEnabled false every location prompt is refused at once.
     */
    private boolean customSchemeHandling = false, loading = false, resumed, geolocationEnabled = false, zoomEnabled = true;
    private int pendingId = -1;
    /**
     * Both location permissions are requested together with request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Holds the geolocation answer still owed to the page while a rationale dialog or system
     * permission request is pending; onRequestPermissionsResult invokes it and resets it and
     * geoOrigin to null.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Shared by every instance; isParentReachable queries it with the key "material".
     */
    private static AndromoActivity.ParentReachabilityChecker helper = new AndromoActivity.ParentReachabilityChecker();

    final class PageWebViewClient extends WebViewClient {

        /**
         * Last URL routed through handleUrl or opened outside; an intercepted navigation to
         * about:blank replays it instead of showing a blank page.
         */
        String lastUrl = "";

        /**
         * Acts only when url equals pageUrl, so failures of other requests or frames leave the
         * page alone. The page is swapped for about:blank before the resumed check, so it is
         * hidden even when the activity is not in front and no dialog can be shown.
         */
        private void showNoInternetDialog(final WebView view, final String url) {
            if (pageUrl == null || !pageUrl.equals(url))
                return;
            view.loadUrl("about:blank");
            if (!resumed || isFinishing())
                return;
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage889659.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // pageUrl still names the failed page here because onPageStarted skips
                    // about:blank, so Retry reloads the real page.
                    if (pageUrl != null)
                        view.loadUrl(pageUrl);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        /**
         * Returns true once an activity starts; any exception from building or starting the intent
         * shows a toast and returns false. lastUrl is set first, so it records the attempt either
         * way.
         */
        private boolean openIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * A zero errorResId turns off the toast on failure; lastUrl is recorded before the
         * attempt.
         */
        private boolean startIntent(String action, Uri uri, int errorResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorResId != 0)
                    Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            if (UriChecks.isAppUri(uri)) {
                // The navigation is consumed even when no app opens the URI; only a toast reports
                // the failure.
                if (!IntentHelper.openUriExternally(Custompage889659.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The result of startIntent is ignored, so the link is consumed whether or not a
                // dialer was found.
                startIntent(Intent.ACTION_DIAL, UriFactory.transform(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openIntent(UriFactory.transform(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriFactory.transform(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriFactory.transform(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriFactory.transform(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriFactory.transform(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (customSchemeHandling) {
                String uriToOpen = null;
                Uri convertedUri = null;
                try {
                    // Web URIs still load in the WebView under custom handling.
                    if (UriChecks.isWebUri(uri)) {
                        lastUrl = uriString;
                        return false;
                    }
                    convertedUri = UriFactory.toExternalUri(uri);
                    uriToOpen = convertedUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), uriToOpen);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriToOpen;
                    return true;
                } catch (Exception ex) {
                    if (UriChecks.isWebUri(uri))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shortenDisplayString(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    else {
                        if (convertedUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(convertedUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = uriToOpen;
                            return true;
                        } else
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                }
                lastUrl = uriString;
                return true;
            } else {
                // This asset URL is left for the WebView to load.
                if ("file:///android_asset/webkit/".equals(uriString)) {
                    // Do nothing - let webkit handle it
                    return false;
                } else if ("about:blank".equalsIgnoreCase(uriString)) {
                    // A navigation to about:blank is replaced: if lastUrl had one of the listed
                    // external schemes it is routed again through handleUrl, otherwise it is
                    // loaded into the WebView. Example: with lastUrl "tel:123", an about:blank
                    // link opens the dialer again.
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean isValid = false;
                    if (lastUri != null) {
                        String lastUriScheme = lastUri.getScheme();
                        isValid = "andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme)
                                || "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme)
                                || "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme);
                    }
                    if (isValid)
                        handleUrl(view, lastUri);
                    else
                        view.loadUrl(lastUrl);
                } else {
                    lastUrl = uriString;
                    return false;
                }
                return true;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading and recorded as lastUrl.
            if (url != null && !url.equals(""))
                return handleUrl(view, Uri.parse(url));
            else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * This overload takes the URL from the request and goes straight to handleUrl, without the
         * empty-string check of the String overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public void onLoadResource(WebView webView, String url) {
        }

        /**
         * about:blank is excluded so the error page never replaces pageUrl, keeping refresh and
         * retry aimed at the real page.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank"))
                pageUrl = url;
            loading = true;
            showLoadingIndicator();
        }

        /**
         * Cookies are synced after each page; after about:blank the history is cleared, so Back
         * cannot step onto the blank page or the failed page behind it.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
            showNoInternetDialog(view, failingUrl);
        }

        /**
         * Uses the request URL; showNoInternetDialog compares it with pageUrl, so only a failure
         * of the current page raises the dialog.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest req, WebResourceError rerr) {
            rerr.getErrorCode();
            showNoInternetDialog(view, req.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returning true after destroying the WebView keeps the app process alive once the
         * renderer is gone; the null checks elsewhere then skip the missing WebView.
         */
        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
    }

    final class PageWebChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize,
                                            long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is set to twice the estimated size; for example an estimate of 3 MB yields
            // a 6 MB quota.
            long newQuota = estimatedDatabaseSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        /**
         * Answers through invoke(origin, allow, retain) with retain always false, so no choice is
         * remembered. If both location permissions are granted it allows at once; otherwise it
         * stores the callback and origin, then shows a rationale dialog or asks the system
         * directly.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            if ((android.support.v4.content.ContextCompat.checkSelfPermission(Custompage889659.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage889659.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                callback.invoke(origin, true, false);
            } else {
                geoCallback = callback;
                geoOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage889659.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Custompage889659.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String msg = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK asks the system for both permissions and leaves the callback
                            // pending for onRequestPermissionsResult; Cancel denies at once.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage889659.this, locationPermissions, 1);
                                    break;

                            }
                        }
                    };
                    // Dismissing the dialog without a button, for example with Back, also denies
                    // so the page is not left waiting.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage889659.this)
                            .setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
                    builder.create().show();
                } else {
                    ActivityCompat.requestPermissions(Custompage889659.this, locationPermissions, 1);
                }
            }
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection; a null webView, a
     * missing method or a failing call is silently ignored.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null)
            return;
        try {
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    /**
     * Does nothing until the menu exists; onCreateOptionsMenu calls it again if a load was already
     * running.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage889659_activity_title);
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

    /**
     * -1 means not yet resolved; onCreate resolves it once through ThemeResolver.
     */
    int themeId = -1;

    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeId == -1)
            themeId = ThemeResolver.resolveThemeId(this);

        setToolbarTitle(R.string.Custompage889659_activity_title);

        Intent intent;
        // This local is separate from the pageUrl field, which only onPageStarted sets.
        String pageUrl = "";

        // Creates the CookieSyncManager instance that onPause, onResume and onPageFinished later
        // get through getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageWebChromeClient());
        // The WebView's geolocation setting is switched on only when the flag allows it.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // One flag drives built-in zoom, zoom support, overview mode and the wide viewport
        // together, while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            // Hands a download to an app that views the URL with its MIME type; if none exists it
            // opens the URL without a type, and only if that also fails shows a toast.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        pageUrl = "";
        intent = getIntent();
        if (intent != null)
            pageUrl = intent.getStringExtra("plato.quotes.dubapps.NAVIGATION_PAGE");
        if (pageUrl != null && !pageUrl.equals(""))
            webView.loadUrl("file:///android_asset/Custompage889659" + pageUrl);
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else
            webView.loadUrl(getString(R.string.Custompage889659_webview_content));

        // The banner goes into the contentAdLayout container; onDelayedAdLoad loads it into the
        // same container again.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so load callbacks can expand or collapse this item as the loading indicator.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
            showLoadingIndicator();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; the activity handles it only when no earlier page
        // remains.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack(); // go back in the history of the web view
            return true; // consume event - we handled this
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Refresh loads pageUrl when known, so a page swapped for about:blank after an error comes
        // back; reload() is only the fallback.
        if (itemId == R.id.refresh) {
            if (webView != null) {
                if (pageUrl != null)
                    webView.loadUrl(pageUrl);
                else
                    webView.reload();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the pause to the WebView, stops cookie syncing and clears resumed so no error
        // dialog is shown while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any other request code, or a result with no callback pending, goes to the superclass.
        if ((requestCode != 1) || (geoCallback == null) || (geoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Allows only when the result array is non-empty and every entry is granted; an empty
        // array, which the system returns when the request is interrupted, denies.
        boolean granted = true;
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        } else
            granted = false;
        geoCallback.invoke(geoOrigin, granted, false);
        // Clearing both fields means a later result cannot answer the same callback twice.
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and lets dialogs show
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the WebView history into the bundle that onCreate restores when the intent names
        // no page.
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
    protected void setContentView() {
        // The layout must contain the webView1 and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
