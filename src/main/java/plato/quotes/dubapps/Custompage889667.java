/*
 * Shows one web page in a WebView inside a toolbar activity, starting from an asset page named by
 * an intent extra, from saved state, or from a configured start URL. A nested WebViewClient
 * decides for each navigation whether the WebView loads it or hands it to another app through an
 * intent. It also remembers the last handled URL, so that reaching a blank page can return there.
 * A nested WebChromeClient answers geolocation prompts, using the runtime permission flow when
 * needed and finishing it in onRequestPermissionsResult through the pending callback and origin
 * fields. Page start and finish toggle the loading flag and the refresh item's spinner, and
 * lifecycle methods pause and resume the WebView and cookie syncing.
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
import android.support.v7.app.AlertDialog;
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

public class Custompage889667 extends AndromoActivity {

    final class CustomWebViewClient extends WebViewClient {
        /**
         * Last URL this client handled or handed to another app. It starts empty and is read when
         * the WebView reaches "about:blank" to decide where to go back.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL equals homeUrl, so errors for other resources do nothing.
         * Because onPageStarted does not store "about:blank", homeUrl still holds the failed URL
         * after the blank load, and Retry reloads it. The dialog appears only while the activity
         * is resumed and not finishing.
         */
        private void handleErrorPage(final WebView webView, String failingUrl) {
            if (Custompage889667.this.homeUrl != null && Custompage889667.this.homeUrl.equals(failingUrl)) {
                webView.loadUrl("about:blank");
                if (Custompage889667.this.resumed && !Custompage889667.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage889667.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            if (Custompage889667.this.homeUrl != null) {
                                webView.loadUrl(Custompage889667.this.homeUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records lastUrl before trying, so it points at the URI even when no app accepts it. In
         * that case it shows a toast and returns false.
         */
        private boolean openUriWithApp(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Custompage889667.this.startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Custompage889667.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed and the WebView must not load it, and false
         * to let the WebView load it. The order of checks matters: app URIs first, then the fixed
         * schemes, then the openExternally branch, then the asset directory, then blank-page
         * handling.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriChecks.isAppUri(uri)) {
                if (!IntentHelper.openUriExternally(Custompage889667.this, uri)) {
                    Toast.makeText(Custompage889667.this.getApplicationContext(), Custompage889667.this.getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links open the dialer with the number filled in rather than calling
                // directly.
                launchIntentWithFallback("android.intent.action.DIAL", UriFactory.transform(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Custompage889667.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openUriWithApp(UriFactory.transform(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", UriFactory.transform(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", UriFactory.transform(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", UriFactory.transform(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback("android.intent.action.VIEW", UriFactory.transform(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Custompage889667.this.openExternally) {
                Uri externalUri;
                String externalUrl = null;
                try {
                    if (UriChecks.isWebUri(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    externalUri = UriFactory.toExternalUri(uri);
                    try {
                        externalUrl = externalUri.toString();
                        try {
                            IntentHelper.openUrl(webView.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Custompage889667.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        // Still set when no app was found, since the catch above only shows a
                        // toast and continues.
                        this.lastUrl = externalUrl;
                        return true;
                    } catch (Exception e2) {
                    }
                } catch (Exception e3) {
                    externalUri = null;
                }
                // Fallbacks after a failure, each consuming the navigation. If conversion
                // succeeded, the toast shows the converted URI. If conversion itself threw,
                // externalUri is null and the toast shows the original URI.
                if (UriChecks.isWebUri(uri)) {
                    Toast.makeText(Custompage889667.this.getApplicationContext(), Custompage889667.this.getString(R.string.failed_to_open_url, UriChecks.shortenDisplayString(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                    return true;
                } else if (externalUri != null) {
                    Toast.makeText(Custompage889667.this.getApplicationContext(), Custompage889667.this.getString(R.string.failed_to_open_url, UriChecks.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = externalUrl;
                    return true;
                } else {
                    Toast.makeText(Custompage889667.this.getApplicationContext(), Custompage889667.this.getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                // Reaching about:blank re-dispatches lastUrl. If its scheme is one of those handed
                // to other apps, handleUrl runs on it again and relaunches that app. Otherwise the
                // WebView reloads it. For example, a lastUrl with the "geo" scheme reopens the map
                // app.
                if ("about:blank".equalsIgnoreCase(url)) {
                    boolean opensAnotherApp = false;
                    uri = Uri.parse(this.lastUrl);
                    if (uri != null) {
                        scheme = uri.getScheme();
                        if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                            opensAnotherApp = true;
                        }
                    }
                    if (opensAnotherApp) {
                        handleUrl(webView, uri);
                    } else {
                        webView.loadUrl(this.lastUrl);
                    }
                    return true;
                }
                // An ordinary URL is recorded and left for the WebView to load.
                this.lastUrl = url;
                return false;
            }
        }

        /**
         * Records lastUrl first, like openUriWithApp. An errorMessageId of 0 suppresses the toast
         * when no activity handles the intent.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();
            try {
                Custompage889667.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(Custompage889667.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Ends the loading state that onPageStarted began and collapses the refresh action
            // view. It then flushes cookies to storage.
            Custompage889667.this.loading = false;
            if (Custompage889667.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Custompage889667.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank page means canGoBack in onKeyDown cannot step back
            // past it.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // homeUrl tracks the latest started non-blank page. handleErrorPage compares against
            // it, and Retry and the refresh item reload it.
            if (!url.equals("about:blank")) {
                Custompage889667.this.homeUrl = url;
            }
            Custompage889667.this.loading = true;
            Custompage889667.this.startRefreshSpinner();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            handleErrorPage(webView, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            // Passes the request URL so both onReceivedError overloads share the same homeUrl
            // comparison.
            handleErrorPage(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
            // Destroys and drops the WebView after its renderer dies. Returning true tells the
            // framework the app handled it. Members that null-check webView then skip their work.
            if (Custompage889667.this.webView != null) {
                Custompage889667.this.webView.destroy();
                Custompage889667.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            return handleUrl(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Null or empty URLs are consumed without loading anything, and lastUrl is set to that
            // value.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(webView, Uri.parse(url));
        }
    }

    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    WebView webView;
    /**
     * -1 means not yet resolved; onCreate resolves it once.
     */
    int themeStyle = -1;
    private String homeUrl;
    private int requestCode = -1;
    /**
     * When true, handleUrl sends non-web URIs to other apps through IntentHelper.openUrl.
     */
    private boolean openExternally = false;
    /**
     * Set while a page loads, so a menu created mid-load can show the spinner at once.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Null until onCreateOptionsMenu runs; spinner calls check for this.
     */
    MenuItem refreshItem;
    /**
     * The geolocation callback and origin are held between the permission request and its result,
     * then cleared.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * True between onResume and onPause; it gates the connection error dialog.
     */
    private boolean resumed;

    final class CustomChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // If geolocation is disabled, the origin is denied. If both location permissions are
            // already granted (0 is PERMISSION_GRANTED), it is allowed. Otherwise the callback is
            // parked, and either a rationale dialog or the system request follows. The third
            // argument false means the decision is not retained.
            if (Custompage889667.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage889667.this, "android.permission.ACCESS_FINE_LOCATION") != 0 || android.support.v4.content.ContextCompat.checkSelfPermission(Custompage889667.this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                    Custompage889667.this.pendingGeoCallback = callback;
                    Custompage889667.this.pendingGeoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage889667.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Custompage889667.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        String string = Custompage889667.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // -2 is DialogInterface.BUTTON_NEGATIVE and denies the origin. -1
                                // is BUTTON_POSITIVE and starts the system request.
                                switch (i) {
                                    case -2:
                                        Custompage889667.this.pendingGeoCallback.invoke(Custompage889667.this.pendingGeoOrigin, false, false);
                                        return;
                                    case -1:
                                        ActivityCompat.requestPermissions(Custompage889667.this, Custompage889667.locationPermissions, 1);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        // Dismissing the dialog without a button also denies the origin, so the
                        // page is not left waiting.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Custompage889667.this.pendingGeoCallback.invoke(Custompage889667.this.pendingGeoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Custompage889667.this).setMessage(string).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
                        return;
                    }
                    ActivityCompat.requestPermissions(Custompage889667.this, locationPermissions, 1);
                    return;
                }
                callback.invoke(origin, true, false);
                return;
            }
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method, an
     * access failure, and an exception thrown by the method itself are all ignored. A null webView
     * is skipped.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    private static boolean isAssetPath(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null || !path.startsWith("/android_asset/")) {
            return false;
        }
        for (String segment : path.replace('\\', '/').split("/")) {
            if ("..".equals(segment.trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing until the menu exists; onCreateOptionsMenu starts the spinner then if loading
     * is already set.
     */
    protected final void startRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage889667_activity_title);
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
        return parentChecker.isReachable(this, "material");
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
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Resolved only when still -1, so a value set before onCreate is kept.
        if (this.themeStyle == -1) {
            this.themeStyle = ThemeResolver.resolveThemeId(this);
        }
        setToolbarTitle(R.string.Custompage889667_activity_title);
        // Must run before any CookieSyncManager.getInstance call in the page and lifecycle
        // callbacks.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new CustomChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new CustomWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under this app's own data directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // On API 21 and above, mixed content is allowed in compatibility mode and third-party
        // cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives built-in zoom, overview mode and wide viewport together. The
        // on-screen zoom buttons stay hidden either way.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads go to an app registered for the URL and its MIME type. If none exists, the URL
        // is opened through IntentHelper.openUrl. If that also fails, a toast is shown.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Custompage889667.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(Custompage889667.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(Custompage889667.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        String navigationPage;
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("plato.quotes.dubapps.NAVIGATION_PAGE");
        } else {
            navigationPage = "";
        }
        String navigationUrl = null;
        if (navigationPage != null && !navigationPage.equals("")) {
            navigationUrl = String.format("file:///android_asset/Custompage889667%s", navigationPage);
            if (!isAssetPath(navigationUrl)) {
                navigationUrl = null;
            }
        }
        if (navigationUrl != null) {
            this.webView.loadUrl(navigationUrl);
        } else if (bundle != null) {
            this.webView.restoreState(bundle);
        } else {
            this.webView.loadUrl(getString(R.string.Custompage889667_webview_content));
        }
        // The banner goes into contentAdLayout here and again in onDelayedAdLoad.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Captured for the spinner helpers. If a page is already loading, the spinner starts at
        // once.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            startRefreshSpinner();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Key code 4 is KEYCODE_BACK. It steps back through web history first and only then goes
        // to the default back handling. A null webView goes straight to the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        // Refresh reloads homeUrl, the last started page, rather than the current history entry.
        // It falls back to reload when no page has started yet.
        if (this.webView != null) {
            if (this.homeUrl != null) {
                this.webView.loadUrl(this.homeUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through reflection, stops cookie syncing, and clears resumed so error
        // dialogs are not shown in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked callback and origin is handled here. Everything else
        // goes to the superclass.
        if (code != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(code, permissions, grantResults);
            return;
        }
        // Granted only if at least one result exists and every result is granted. For example,
        // [GRANTED, DENIED] gives false, and an empty array from a cancelled request also counts
        // as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        // Cleared so a later result cannot answer the same prompt twice.
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing, and allows error dialogs
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saved state is restored in onCreate only when no navigation extra is present.
        if (this.webView != null) {
            this.webView.saveState(bundle);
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
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }
}
