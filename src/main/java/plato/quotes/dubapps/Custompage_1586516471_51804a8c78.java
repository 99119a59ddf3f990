/*
 * Hosts a page in a WebView that is filled from a bundled asset chosen by an intent extra, from
 * saved state, or from a default URL held in string resources. UrlWebViewClient keeps the current
 * and last routed URLs. It sends tel, sms, mailto, geo, market and vnd.youtube links to other apps
 * through intents. When a main page fails to load, it swaps in a blank page and offers a retry
 * dialog. ChromeClient answers database-quota and geolocation requests, and a pending location
 * request is finished later in onRequestPermissionsResult. Lifecycle callbacks pause and resume
 * the WebView and cookie syncing, and the refresh menu item's action view doubles as the loading
 * indicator.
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

/**
 * Activity whose hook overrides (analytics title and type, parent class names, toolbar, window
 * color) feed the shared AndromoActivity behavior, while onCreate builds and configures the
 * WebView.
 */
public class Custompage_1586516471_51804a8c78 extends AndromoActivity {
    /**
     * Both permissions are requested together under request code 1, and onRequestPermissionsResult
     * counts the request as granted only when every entry in the result is granted.
     */
    private static String[] locationPermissions= { "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * URL of the last non-blank page load that started, or null before any load. Refresh and the
     * retry dialog reload it, and handleLoadError compares failing URLs against it.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; handleLoadError checks it so the error dialog is
     * only built while the activity is in the foreground.
     */
    private boolean resumed;
    /**
     * -1 marks "not set"; onCreate then fills it from ThemeResolver.
     */
    int windowColor = -1;
    private int pendingValue = -1;

    /**
     * Static, so every instance shares one helper; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * When true, sms links skip their own branch in shouldHandleUrl, and URIs not matched by an
     * earlier scheme branch are converted and opened outside the WebView unless they are web URIs.
     */
    private boolean handleExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
     * loading icon when the menu is built in the middle of a load.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and ChromeClient's prompt handler;
     * while false, every geolocation prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, pinch zoom, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;


    /**
     * Holds a geolocation prompt while the runtime permission request is in flight. Both fields
     * are read and then cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    WebView webView;
    /**
     * Null until the options menu is created, so every use checks it first.
     */
    MenuItem refreshItem;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it,
     * ignoring a missing method or a failed call. It does nothing once webView has been nulled
     * after a renderer crash.
     */
    private void callWebViewMethod(String methodName){
        if (webView!=null){
            try{
                Method m= WebView.class.getMethod(methodName);
                m.invoke(webView);
            }catch(NoSuchMethodException e){
                // do nothing
            }catch(IllegalAccessException e){
                // do nothing
            }catch(InvocationTargetException e){
                // do nothing
            }
        }
    }

    /**
     * Expanding the refresh item's action view serves as the loading spinner; onPageFinished
     * collapses it again.
     */
    protected final void showLoadingIcon() {
        if( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage_1586516471_51804a8c78_activity_title);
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
        // Read names from XML resource.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // if not explicitly set in subclass
        if (windowColor==-1){
            windowColor = ThemeResolver.resolveThemeId(this);
        }

        setToolbarTitle(R.string.Custompage_1586516471_51804a8c78_activity_title);

        // Creates the sync manager up front because onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance(), which throws if createInstance was never called.
        CookieSyncManager.createInstance( this );

        // The layout set in setContentView() must already be inflated, or this lookup returns null
        // and the calls below fail.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Turns on WebView geolocation only under the same flag that ChromeClient checks, so the
        // two stay consistent.
        if( geolocationEnabled ) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Points web databases at the app's private databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookies exist only on Lollipop and later, so they are
        // set only there.
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // enable 3rd party cookies
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // enable zoom controls
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // disable onscreen zoom controls
        webView.getSettings().setDisplayZoomControls(false);
        // enable pinch-zoom
        webView.getSettings().setSupportZoom(zoomEnabled);
        // zoom all the way out
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        // better viewport-specific display
        webView.getSettings().setUseWideViewPort(zoomEnabled);


        // A download is handed to an app that can view its MIME type. If none exists, the URL is
        // opened through IntentHelper, and if that also fails, a short toast is shown.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e ) {
                    // if no app can handle the file, fall back to opening the URL
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String startPage = "";
        Intent intent = getIntent();
        if( intent != null ) {
            startPage = intent.getStringExtra("plato.quotes.dubapps.NAVIGATION_PAGE");
        }
        if( startPage != null && !startPage.equals("") ) {
            String theUrl = "file:///android_asset/Custompage_1586516471_51804a8c78" + startPage;
            webView.loadUrl(theUrl);
        } else if (savedInstanceState!=null){
            webView.restoreState(savedInstanceState);
        }else {
            webView.loadUrl(getString(R.string.Custompage_1586516471_51804a8c78_webview_content));
        }

        // Loads the banner into contentAdLayout now; onDelayedAdLoad repeats the same call.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // When the menu is built after a load has already started, the loading icon is shown at
        // once instead of waiting for the next onPageStarted.
        refreshItem = menu.findItem(R.id.refresh);
        if( loading ) {
            showLoadingIcon();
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history. It falls through to the default handling
        // when the WebView has no history or has been destroyed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
                retval = true;
                if (webView != null){
                    // Prefers currentUrl over reload(): after a load error the WebView holds
                    // about:blank while currentUrl still names the failed page, so reload() would
                    // only reload the blank page.
                    if (currentUrl!=null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                break;

            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and clears resumed, which suppresses the error
        // dialog while in the background; onResume reverses each step.
        callWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 while a geolocation prompt is pending. Success needs a
        // non-empty result in which every entry is granted: fine granted with coarse denied gives
        // false, and an empty array from a cancelled request gives false.
        if( requestCode == 1 && locationCallback != null && locationOrigin != null) {
            boolean success = grantResults.length > 0;
            for(int result : grantResults) {
                if( result != PackageManager.PERMISSION_GRANTED ) {
                    success = false;
                    break;
                }
            }
            // The third argument false asks WebView not to remember the decision, so the origin is
            // asked again next time.
            locationCallback.invoke(locationOrigin, success, false);
            // Clearing the pending prompt stops a later result from invoking the same callback
            // twice.
            locationCallback = null;
            locationOrigin = null;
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

    /**
     * Stores the WebView's navigation state in the bundle that onCreate passes to restoreState
     * when no start page extra is given; this is skipped once the WebView has been destroyed.
     */
    public void onSaveInstanceState(Bundle outState){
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
        // webview_main must contain webView1 and contentAdLayout, which onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.webview_main);
    }

    /**
     * Routes every navigation and tracks lastLoadedUrl, the last target it sent either into the
     * WebView or out through an intent, so that an about:blank navigation can replay it.
     */
    final class UrlWebViewClient extends WebViewClient {
        /**
         * Starts empty, so replaying from about:blank before any routing loads an empty string.
         */
        String lastLoadedUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if( refreshItem != null ) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies to storage after each finished page so sessions survive a restart.
            CookieSyncManager.getInstance().sync();

            // When the blank page swapped in after an error finishes, the history is cleared;
            // canGoBack then turns false and back leaves the activity instead of returning through
            // earlier pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps naming the page that failed, which
            // refresh and retry then reload.
            if (!url.equals("about:blank")){
                currentUrl = url;
            }
            loading = true;
            showLoadingIcon();
        }

        private void handleLoadError(WebView view, String url) {
            // only handle errors for the page currently being loaded
            if( currentUrl != null && currentUrl.equals(url))
            {
                // show a generic error message if we get an error of some kind trying to load the page
                view.loadUrl("about:blank");
                // only pop dialog if resumed and not finishing
                if( resumed && !isFinishing() ) {
                    // Retry reloads currentUrl; Cancel only dismisses, leaving the blank page
                    // until refresh or navigation.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage_1586516471_51804a8c78.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (currentUrl!=null)
                                        view.loadUrl(currentUrl);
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
            }
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older-API callback; both onReceivedError overloads funnel into the same URL check.
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(android.os.Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // The newer callback also reports sub-resource failures, which the currentUrl
            // comparison filters out; errorCode plays no part in the decision.
            handleLoadError(view, request.getUrl().toString());
        }

        /**
         * After the renderer dies, the WebView cannot be used again. It is destroyed and nulled,
         * and callers that check webView for null skip it from then on. onKeyDown checks it as
         * well, so pressing back after this falls through to the default handling.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if( webView != null ) {
                webView.destroy();
                webView = null;
            }
            // signal the view was successfully handled
            return true;
        }



        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(android.os.Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            Uri uri = req.getUrl();
            // Both shouldOverrideUrlLoading overloads share shouldHandleUrl: true keeps the
            // WebView from loading the URL, false lets it load normally.
            return shouldHandleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything.
            if( url == null || url.equals("") ) {
                lastLoadedUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return shouldHandleUrl(view, uri);
        }

        /**
         * Branches are tried in order and the first match wins: app URIs, tel, sms/smsto, mailto,
         * geo, market, vnd.youtube, external handling, the webkit asset URL, about:blank replay,
         * then normal loading. The tel to vnd.youtube branches fall through to the closing return
         * true, so those links never load in the WebView.
         */
        private boolean shouldHandleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // handle andromo:// URLs
            if( UriChecks.isAppUri(uri) ) {
                // check if the intent can be resolved, start it
                if( !plato.quotes.dubapps.IntentHelper.openUriExternally(Custompage_1586516471_51804a8c78.this, uri ) ) {
                    // Shown when openUriExternally reports that no activity took the URI; the link
                    // is still recorded and consumed.
                    Toast.makeText(getApplicationContext(), getString(plato.quotes.dubapps.R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            }

            else if( "tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                startActionIntent(Intent.ACTION_DIAL, UriFactory.transform(UriChecks.toDialUri(uri), 5432), plato.quotes.dubapps.R.string.dialer_not_available);
            }

            else if( !handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // sms and smsto build their intent through IntentHelper.createIntent, which
                // receives the scheme.
                startUriIntent(UriFactory.transform(uri, 5432), scheme);
            }

            else if( "mailto".equals( scheme ) ) {
                startActionIntent(Intent.ACTION_VIEW, UriFactory.transform(uri, 5418), plato.quotes.dubapps.R.string.no_email_clients_configured );
            }

            else if( "geo".equals( scheme ) ) {
                startActionIntent(Intent.ACTION_VIEW, UriFactory.transform(uri, 5418), plato.quotes.dubapps.R.string.no_app_found_to_open_map_location );
            }

            else if( "market".equals( scheme ) ) {
                startActionIntent(Intent.ACTION_VIEW, UriFactory.transform(uri, 5432), plato.quotes.dubapps.R.string.no_app_found_to_open_market_link );
            }

            else if( "vnd.youtube".equals( scheme ) ) {
                startActionIntent(Intent.ACTION_VIEW, UriFactory.transform(uri, 5383), plato.quotes.dubapps.R.string.no_app_found_to_open_url );
            }

            else if( handleExternally ) {
                // convert the URI and open the result outside the webview
                String convertedUrl = null;
                Uri convertedUri = null;
                try{
                    // Even in external mode, URIs accepted by isWebUri still load inside the
                    // WebView; everything else is converted with toExternalUri and opened through
                    // IntentHelper.openUrl.
                    if( UriChecks.isWebUri(uri)){
                        // load it in the webview as is
                        lastLoadedUrl = url;
                        return false;
                    }
                    convertedUri = plato.quotes.dubapps.UriFactory.toExternalUri(uri);
                    convertedUrl = convertedUri.toString();

                    try {
                        plato.quotes.dubapps.IntentHelper.openUrl(view.getContext(), convertedUrl);
                    } catch ( ActivityNotFoundException e ) {
                        Toast.makeText(getApplicationContext(), plato.quotes.dubapps.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastLoadedUrl = convertedUrl;
                } catch (Exception e) {
                    // conversion or opening failed, show a message
                    if (plato.quotes.dubapps.UriChecks.isWebUri(uri)) {
                        // The failure toast names whatever was last tried: the shortened original
                        // for a web URI, the converted URI if conversion had already succeeded,
                        // otherwise the original. lastLoadedUrl follows the same choice.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, plato.quotes.dubapps.UriChecks.shortenDisplayString(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = url;
                    } else{
                        if (convertedUri!=null){
                            String originalUri = UriChecks.toDisplayString(convertedUri);
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, originalUri), Toast.LENGTH_SHORT).show();
                            lastLoadedUrl = convertedUrl;
                        } else{
                            // no conversion happened
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                            lastLoadedUrl = url;
                        }
                    }

                }

                // consume the event
                return true;
            } else if( "file:///android_asset/webkit/".equals(url) ) {
                // do default behavior of loading in webview without adding history
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)){
                Uri prevUrl = Uri.parse(lastLoadedUrl);
                boolean isCustomIntent = false;
                if (prevUrl!=null){
                    String prevScheme = prevUrl.getScheme();
                    if ("andromo".equals(prevScheme) || "tel".equals(prevScheme)
                            || "mailto".equals(prevScheme) || "geo".equals(prevScheme)
                            || "market".equals(prevScheme) || "vnd.youtube".equals(prevScheme)
                            || "sms".equals(prevScheme) || "smsto".equals(prevScheme)){
                        isCustomIntent = true;
                    }
                }
                if (isCustomIntent){
                    shouldHandleUrl(view, prevUrl);
                } else {
                    view.loadUrl(lastLoadedUrl);
                }
                // Consumed in every case so the blank page itself never loads through this path.
                return true;
            }else  {
                // just save the last loaded url and do normal loading in browser
                lastLoadedUrl = url;
                return false;
            }

            // consume the event
            return true;
        }

        private boolean startUriIntent(Uri uri, String scheme) {
            // Recorded before launching, so a link that fails to open is still the one an
            // about:blank replay retries.
            lastLoadedUrl = uri.toString();
            Intent intent;
            try {
                intent = plato.quotes.dubapps.IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch(Exception e ) {
                Toast.makeText(getApplicationContext(), plato.quotes.dubapps.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Any exception from building or starting the intent becomes a toast from errorResource
         * and a false return; passing 0 suppresses the toast.
         */
        private boolean startActionIntent(String intentName, Uri uri, int errorResource) {
            lastLoadedUrl = uri.toString();
            Intent intent;
            try {
                intent = new Intent(intentName, uri);
                startActivity(intent);
            } catch(Exception e ) {
                if( errorResource != 0 ) {
                    Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }
    }
    /**
     * Handles web database quota requests and geolocation prompts on behalf of the activity.
     */
    final class ChromeClient extends WebChromeClient {
        /**
         * Grants twice the page's estimate without regard to the current or total used quota; for
         * example, an estimate of 5,000,000 bytes yields a quota of 10,000,000.
         */
        @Override
        public void onExceededDatabaseQuota( String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater ) {
            // double the estimated size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled){
                // Both location permissions already granted answers the prompt at once, allowing
                // it without retaining the decision.
                if(android.support.v4.content.ContextCompat.checkSelfPermission(Custompage_1586516471_51804a8c78.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Custompage_1586516471_51804a8c78.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking so onRequestPermissionsResult can answer this prompt
                    // once the user responds.
                    locationCallback = callback;
                    locationOrigin = origin;
                    // When neither permission needs a rationale, the system dialog is requested
                    // directly. Otherwise an explanation is shown first: OK requests the
                    // permissions, while Cancel or dismissing the dialog denies the prompt.
                    if ( !ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1586516471_51804a8c78.this, "android.permission.ACCESS_FINE_LOCATION") &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1586516471_51804a8c78.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        ActivityCompat.requestPermissions(Custompage_1586516471_51804a8c78.this, locationPermissions,1);
                    } else {
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage_1586516471_51804a8c78.this, locationPermissions,1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        locationCallback.invoke(locationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                locationCallback.invoke(locationOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Custompage_1586516471_51804a8c78.this).setMessage(msg)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    }
                }

            } else {
                // Geolocation is disabled, so every prompt is denied immediately and the decision
                // is not retained.
                callback.invoke(origin, false, false);
            }
        }


    }
}
