/*
 * An Android screen that shows one page in a WebView and sends links the page should not load
 * itself to other apps. onCreate configures the view and picks the first page; the nested web
 * client tracks loading, shows a retry dialog on connection errors and routes each link through
 * handleUrlLoading. The nested chrome client and onRequestPermissionsResult share geoCallback and
 * geoOrigin to answer a page's location request after the runtime permission prompt. Lifecycle
 * callbacks pause and resume the WebView and cookie syncing, and the refresh menu item reflects
 * the loading state.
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

public class Custompage642863 extends AndromoActivity {
    /**
     * onRequestPermissionsResult matches this code to pair the system's answer with the stored
     * geolocation callback.
     */
    private static final int PERM_REQ_CODE_LOCATION = 1;
    /**
     * Both location permissions are requested together, and the answer counts as granted only if
     * every returned entry is granted.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private static final String NAVIGATION_PAGE_KEY = "plato.quotes.dubapps.NAVIGATION_PAGE";

    /**
     * Static, so all instances share it; it is used only for the parent reachability check.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * -1 means not yet resolved; onCreate replaces it once with the theme id from ThemeResolver.
     */
    int customWindowColor = -1;
    /**
     * Last non-blank URL a load started on; refresh and the Retry button reload it, and the error
     * handler acts only on failures for this URL.
     */
    private String currentUrl = null;
    /**
     * True only between onResume and onPause; the connection error dialog is shown only while this
     * holds.
     */
    private boolean resumed = false;
    private int pendingRequestCode = -1;
    /**
     * When true, non-web links are opened in outside apps by the external-link branch, and
     * sms/smsto links fall to that branch instead of their own.
     */
    private boolean handleExternalLinks = true;
    /**
     * Set on page start and cleared on page finish, so a menu built mid-load can show the loading
     * state at once.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and the chrome client refuses every
     * location request.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom-related settings in onCreate.
     */
    private boolean zoomEnabled = true;

    // Geolocation permission handling
    private GeolocationPermissions.Callback geoCallback = null;
    /**
     * geoCallback and geoOrigin hold one pending location request while the permission prompt is
     * open; a newer request overwrites an older one, and onRequestPermissionsResult clears both
     * after answering.
     */
    private String geoOrigin = null;

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage642863_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Set up the view for this activity
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The check keeps a color already set on this instance from being replaced.
        if (customWindowColor == -1) customWindowColor = ThemeResolver.resolveThemeId(this);
        setToolbarTitle(R.string.Custompage642863_activity_title);
        // CookieSyncManager must exist before onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        // The view comes from the webview_main layout that setContentView() below supplies.
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new CustomWebChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new CustomWebViewClient());
        // Pages may run scripts and open windows without a user gesture.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // HTML5 database files go under the app's own data directory, built from the package name.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookies need Lollipop or later, so older devices skip
        // both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in controls enable pinch zoom, while setDisplayZoomControls(false) hides the
        // on-screen buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are never saved by the WebView; the URL is offered to an app that can view its
        // MIME type, then to the general URL opener, and a toast shows if neither exists.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Loads to a specific section from another activity. Otherwise go home.
        String activeBit = "";
        // The first page is chosen in order: the navigation extra, then saved WebView state, then
        // the default page from resources; a missing extra is null and treated like an empty one.
        Intent myIntent = getIntent();
        if (myIntent != null) {
            activeBit = myIntent.getStringExtra(NAVIGATION_PAGE_KEY);
        }
        if (activeBit != null && !activeBit.equals("")) {
            String urlString = "file:///android_asset/Custompage642863" + activeBit;
            webView.loadUrl(urlString);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage642863_webview_content));
        }

        // A banner ad is loaded into the content layout here and again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the web client can expand and collapse it as pages load; if a load is already
        // running, the loading state is shown at once.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshMenuItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back walks the WebView's history first; only when there is no earlier page does the
        // activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            if(webView != null) {
                // currentUrl is preferred over reload() because after a connection error the view
                // holds about:blank, which reload() would just load again.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The WebView's onPause and onResume are looked up by name through reflection, so a
        // missing method does nothing.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    /**
     * Answers a pending page location request with the permission result; other request codes, or
     * no pending request, go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERM_REQ_CODE_LOCATION:
                if (geoCallback != null && geoOrigin != null) {
                    // Starting from length > 0 makes an empty result, as for an interrupted
                    // request, count as denied; [GRANTED, DENIED] also gives false.
                    boolean granted = grantResults.length > 0;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                    // The third argument false means the WebView does not keep the decision, so
                    // the origin is asked again next time.
                    geoCallback.invoke(geoOrigin, granted, false);
                    geoCallback = null;
                    geoOrigin = null;
                    return;
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saved state lets onCreate restore the page when no navigation extra is given.
        if (webView != null) {
            webView.saveState(outState);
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
     * Calls a public no-argument WebView method by name, doing nothing once webView is null, as
     * after the render process is gone.
     */
    private void callWebViewMethod(String methodName)
    {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // No such method.
            } catch (IllegalAccessException e) {
                // Illegal access.
            } catch (InvocationTargetException e) {
                // Invalid Target Exception
            }
        }
    }

    // Shows the loading state on the refresh menu item
    protected final void updateRefreshMenuItem() {
        // An expanded action view shows loading; onPageFinished collapses it again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Null before onCreate and after onRenderProcessGone destroys it, which is why its users check
     * for null.
     */
    WebView webView;
    MenuItem refreshMenuItem;

    /**
     * Tracks page loading for the refresh item, turns errors on the current page into a retry
     * dialog and decides, per link, whether the WebView loads it or another app opens it. lastUrl
     * records each routed target so an about:blank navigation can replay it.
     */
    final class CustomWebViewClient extends WebViewClient {
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
            return;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
            // Once about:blank finishes, history is cleared, so onKeyDown finds no earlier page in
            // the view and the back key goes to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps the page that failed, which refresh and
            // Retry then load again.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshMenuItem();
        }

        /**
         * Failures for any URL other than currentUrl, such as a sub-resource, are ignored; for the
         * current page, the error page is replaced by a blank one and a dialog is shown only while
         * the activity is resumed and not finishing.
         */
        private void showConnectionErrorDialog(final WebView view, String url) {
            // Discard errors for other URLs
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage642863.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    // Retry loads currentUrl again, which is still the failed page because blank
                    // loads do not change it.
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks reduce to the failing URL and share one handler.
            showConnectionErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            showConnectionErrorDialog(view, failingUrl);
        }

        /**
         * Returning true reports the crash as handled so the app process is kept; the view is
         * destroyed and nulled, so later calls skip it.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Release WebView resources, which otherwise will remain allocated.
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
         * Both overloads feed the same router; the string overload stops null or empty URLs itself
         * and records them in lastUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            return handleUrlLoading(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri;
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            uri = Uri.parse(url);
            return handleUrlLoading(view, uri);
        }

        /**
         * Returns true when the WebView must not load the URI and false to let it load. The checks
         * run in order: app URIs, tel, sms/smsto only while handleExternalLinks is false, mailto,
         * geo, market and vnd.youtube, then the external-link branch; the asset, about:blank and
         * default branches are reached only when handleExternalLinks is false.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String str = uri.toString();

            if (UriChecks.isAppUri(uri)) {
                if (!IntentHelper.openUriExternally(Custompage642863.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is turned into a dial URI, and ACTION_DIAL opens the dialer without
                // placing the call.
                Uri number = UriChecks.toDialUri(uri);
                Uri newUri = UriFactory.transform(number, 5432);

                startActivityWithFallback(Intent.ACTION_DIAL, newUri, R.string.dialer_not_available);
                return true;

            } else if (!handleExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri newUri = UriFactory.transform(uri, 5432);

                startIntentForUri(newUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri newUri = UriFactory.transform(uri, 5418);

                startActivityWithFallback(Intent.ACTION_VIEW, newUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri newUri = UriFactory.transform(uri, 5418);

                startActivityWithFallback(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri newUri = UriFactory.transform(uri, 5432);

                startActivityWithFallback(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri newUri = UriFactory.transform(uri, 5383);

                startActivityWithFallback(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (handleExternalLinks) {
                Uri newUri = null;
                String newUrl = null;
                // Web URIs stay in the WebView; any other URI is converted and opened outside, and
                // an exception other than ActivityNotFoundException drops to the toasts below.
                try {
                    if (UriChecks.isWebUri(uri)) {
                        lastUrl = str;
                        return false;
                    }
                    newUri = UriFactory.toExternalUri(uri);
                    newUrl = newUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = newUrl;
                    return true;
                } catch (Exception e) {
                    // Continue with code below
                }

                // In the fallback, a web URI gets a shortened display string, and a URI that
                // converted before the failure is shown in its converted form.
                if (UriChecks.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shortenDisplayString(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = str;
                    return true;
                }

                if (newUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = newUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = str;
                return true;
           } else if ("file:///android_asset/webkit/".equals(str)){
               return false;
           } else if ("about:blank".equalsIgnoreCase(str)){
               Uri prevUri = Uri.parse(lastUrl);
               if (prevUri != null
                       && ("andromo".equals(prevUri.getScheme())
                       || "tel".equals(prevUri.getScheme())
                       || "mailto".equals(prevUri.getScheme())
                       || "geo".equals(prevUri.getScheme())
                       || "market".equals(prevUri.getScheme())
                       || "vnd.youtube".equals(prevUri.getScheme())
                       || "sms".equals(prevUri.getScheme())
                       || "smsto".equals(prevUri.getScheme()))) {

                    handleUrlLoading(view, prevUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                lastUrl = str;
               return false;
           }
        }

        /**
         * lastUrl is set before starting, so a failed start is still recorded; any exception shows
         * the toast unless the id is 0.
         */
        private boolean startActivityWithFallback(String intentAction, Uri newUri, int toastErrorTextId) {
            lastUrl = newUri.toString();
            try {
                Intent intent = new Intent(intentAction, newUri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (toastErrorTextId != 0) {
                    Toast.makeText(getApplicationContext(), toastErrorTextId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }
        /**
         * IntentHelper builds the message intent from the URI and its scheme; any failure shows
         * the generic toast.
         */
        private boolean startIntentForUri(Uri newUri, String scheme) {
            lastUrl = newUri.toString();
            try {
                Intent smsIntent = IntentHelper.createIntent(newUri, scheme);
                startActivity(smsIntent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }
    }

    /**
     * Grows database quota on demand and runs the page's location requests through the app's
     * runtime permission flow.
     */
    final class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is exceeded, twice the estimated size is granted, so an estimate
            // of 5 MB gets 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * With geolocation off, the request is refused at once; with both permissions held, it is
         * allowed at once. Otherwise the callback is stored and the permission is requested,
         * either directly or after a rationale dialog, with the answer arriving in
         * onRequestPermissionsResult.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage642863.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Custompage642863.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Already have permission
                    callback.invoke(origin, true, false);
                } else {
                    // Request permission
                    geoCallback = callback;
                    geoOrigin = origin;

                    // The rationale dialog appears only when the system reports a rationale should
                    // be shown for either permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage642863.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Custompage642863.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK starts the system request, whose result reaches
                                    // onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Handle the "ok" button.
                                        ActivityCompat.requestPermissions(Custompage642863.this,
                                                locationPermissions,
                                                PERM_REQ_CODE_LOCATION);
                                        break;
                                    // Cancel refuses the stored request without asking the system.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Handle the "cancel" button.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    default:
                                        // Handle other buttons.
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without a button refuses the request just as
                        // Cancel does.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Custompage642863.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // Request immediately
                        ActivityCompat.requestPermissions(Custompage642863.this,
                                locationPermissions,
                                PERM_REQ_CODE_LOCATION);
                    }
                }
            } else {
                // The page is refused without any prompt.
                callback.invoke(origin, false, false);
            }
        }
    }
}
