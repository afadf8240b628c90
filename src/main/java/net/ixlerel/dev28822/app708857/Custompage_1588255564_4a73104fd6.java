/*
 * Shows one web page inside a WebView screen, with a toolbar refresh action, content ads, download
 * hand-off and location prompts. onCreate configures the WebView, attaches ChromeClient and
 * PageClient, and picks the first page: an asset path from the launch intent, the saved state, or
 * the page string resource. PageClient sends every navigation through handleUrlLoading. That
 * method passes special schemes and external links to other apps, lets internal links load in
 * place, and records each one in lastUrl. The activity and both clients share currentUrl, loading,
 * isResumed, refreshItem and webView, so page start and finish drive the refresh indicator and
 * load errors can retry the current page.
 */
package net.ixlerel.dev28822.app708857;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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

public class Custompage_1588255564_4a73104fd6 extends AndromoActivity {
    /**
     * Shared helper whose isParentReachable answers isParentReachable below with the "material"
     * argument.
     */
    private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        // After onRenderProcessGone the field is null, so lifecycle calls made after a renderer
        // crash do nothing here.
        if (webView != null) {
            try {
                // Only a public no-argument method of that exact name is found; if none exists,
                // the NoSuchMethodException below is swallowed and the call is skipped.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks it first.
     */
    MenuItem refreshItem;
    /**
     * The last non-blank page that started loading; refresh and the load-error retry both reload
     * it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; handleLoadError uses it to avoid showing a dialog while
     * the screen is not in the foreground.
     */
    private boolean isResumed;
    WebView webView;
    /**
     * Starts at -1 so onCreate fetches the ad mode from AppInfo only once.
     */
    int adMode = -1;
    private int savedPosition = -1;

    /**
     * When true, handleUrlLoading opens non-internal links outside the app; when false, its final
     * branch loads them in this WebView.
     */
    private boolean handleUrlsExternally = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a page
     * that began loading before the menu existed still shows the indicator.
     */
    private boolean loading = false;
    /**
     * Both location permissions are requested together, always with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * While false, onCreate leaves WebView geolocation off and ChromeClient denies every location
     * prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom settings in onCreate together.
     */
    private boolean zoomEnabled = true;

    /**
     * A page's pending location request, held while the runtime permission dialog is open; set
     * together with geoOrigin and cleared together after answering.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    protected final void showRefreshing() {

        // Before the menu is inflated there is nothing to expand; onCreateOptionsMenu catches up
        // using the loading flag.
        if (refreshItem != null) { // not created?
            // Expanding the refresh item's action view is what shows the loading state;
            // onPageFinished collapses it again.
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage_1588255564_4a73104fd6_activity_title);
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
        Resources res = getResources();
        // Reads a string-array resource, so the parent class names come from resources rather than
        // code.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs setContentView during super.onCreate, so webView1 and
        // contentAdLayout can be found afterwards.
        super.onCreate(savedInstanceState);

        if (adMode == -1)
            adMode = AppInfo.getAdMode(this);

        setToolbarTitle(R.string.Custompage_1588255564_4a73104fd6_activity_title);
        // Creates the legacy cookie sync singleton that onPause, onResume and onPageFinished later
        // fetch with getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Without a WebChromeClient, the database quota and geolocation callbacks in ChromeClient
        // would never be called.
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Every link the page follows now goes through PageClient's shouldOverrideUrlLoading and
        // on to handleUrlLoading.
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept in the app's own databases folder, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName()
                + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the WebView blocks mixed http/https content and third-party
            // cookies by default; these two calls relax both.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Built-in zoom allows pinch zoom, while setDisplayZoomControls(false) below hides the
        // on-screen zoom buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // Overview mode and wide viewport follow zoomEnabled as well, so a zoomable page starts
        // zoomed out to fit the screen width.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent,
                                        final String contentDisposition, final String mimetype, final long contentLength) {
                // Downloads are not saved by the WebView; the URL and MIME type are handed to
                // whatever app can view them.
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    // If no app handles that type, the catch below opens the URL in a browser
                    // instead.
                    startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                    // No viewer for this type, open the url instead
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // Load page content...
        String contentPage = getString(R.string.Custompage_1588255564_4a73104fd6_webview_content);

        // getStringExtra returns null when the extra is absent, so the check below handles both
        // null and empty.
        String reqPage = "";
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            reqPage = launchIntent.getStringExtra("net.ixlerel.dev28822.app708857.NAVIGATION_PAGE");
        }

        // A requested page is used only if isWithinAssetFolder accepts it; otherwise a rotation
        // restores saved WebView state and a first launch loads the page resource.
        if (reqPage == null || reqPage.equals("") || !isWithinAssetFolder(reqPage)) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(contentPage);
            }
        } else {
            reqPage = "file:///android_asset/Custompage_1588255564_4a73104fd6" + reqPage;
            webView.loadUrl(reqPage);
        }

        // Set up content ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same setup for the content ad slot.
        AdManager.setupAd(this, contentAdLayout, AdSettings.Placement.CONTENT);
    }

    // Checks that a requested page path has no parent-folder segments
    private static boolean isWithinAssetFolder(String page) {
        // Only the path part is checked, so everything from the first '?' or '#' onward is cut off
        // before splitting.
        int end = page.length();
        int queryStart = page.indexOf('?');
        if (queryStart >= 0 && queryStart < end) {
            end = queryStart;
        }
        int fragmentStart = page.indexOf('#');
        if (fragmentStart >= 0 && fragmentStart < end) {
            end = fragmentStart;
        }
        // Decoding first means encoded dots are caught too: "/a/%2E%2E/b" decodes to "/a/../b",
        // and its ".." segment returns false. Backslashes count as separators, and
        // "/docs/p.html?x=../y" passes because the query is dropped.
        String path = Uri.decode(page.substring(0, end)).replace('\\', '/');
        for (String segment : path.split("/")) {
            // Segments are trimmed, so " .. " is rejected like "..", while names such as "..a" or
            // "a.." are allowed.
            if (segment.trim().equals("..")) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Held so showRefreshing and onPageFinished can expand and collapse this item outside the
        // menu callbacks.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Set up content ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Same content ad setup as in onCreate, repeated when the base class reports a delayed ad
        // load.
        AdManager.setupAd(this, contentAdLayout, AdSettings.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's own history; the activity only handles it once
        // the WebView cannot go back or no longer exists.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        final int itemId = menuItem.getItemId();
        if (itemId == R.id.refresh) {

            if (webView != null) {
                // Reloading currentUrl rather than calling reload matters after an error, when the
                // WebView shows about:blank while currentUrl still holds the failed page.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through reflection; together with stopSync and isResumed this mirrors
        // onResume in reverse.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Results for other request codes, or those arriving with no pending location prompt, go
        // to the base class unchanged.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Access is granted only if the array is non-empty and every entry is granted: [GRANTED,
        // GRANTED] gives true, [GRANTED, DENIED] gives false, and an empty array gives false.
        boolean allGranted = false;
        if (grantResults.length > 0) {

            allGranted = true;

            int len = grantResults.length;
            for (int i = 0; i < len; i++) {

                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

                    allGranted = false;
                    break;
                }
            }
        }
        // The last argument false means the answer is not remembered by the WebView, so the page's
        // next request asks again.
        geoCallback.invoke(geoOrigin, allGranted, false);
        // Cleared so a later, unrelated result with code 1 falls through to the base class instead
        // of answering a stale prompt.
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView paused in onPause and restarts cookie syncing; isResumed becomes
        // true only after both.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            // The saved history is what onCreate's restoreState brings back when no asset page was
            // requested.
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
        // Called by the base class to set the layout that holds webView1 and contentAdLayout.
        setContentView(R.layout.webview_main);
    }

    /**
     * Handles browser UI requests from the page: storage quota growth and location permission
     * prompts.
     */
    final class ChromeClient extends WebChromeClient {

        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                                            long estimatedDatabaseSize, long totalQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the estimated size each time the quota is exceeded, so an estimate of 5
            // MB sets the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            if (geolocationEnabled) {

                // If both location permissions are already granted, the page gets access at once
                // without storing the callback.
                if (ContextCompat.checkSelfPermission(Custompage_1588255564_4a73104fd6.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Custompage_1588255564_4a73104fd6.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    // Permission is granted
                    callback.invoke(origin, true, false);
                    return;
                }

                // Stored for onRequestPermissionsResult and for the dialog listeners below, which
                // answer the page later.
                geoCallback = callback;
                geoOrigin = origin;

                // If the system says a reason should be shown, an explanation dialog comes first;
                // OK requests the permissions, while Cancel or dismissing it denies the page.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1588255564_4a73104fd6.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1588255564_4a73104fd6.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    String message = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage_1588255564_4a73104fd6.this, locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage_1588255564_4a73104fd6.this);
                    builder.setMessage(message)
                            .setPositiveButton(android.R.string.ok, clickListener)
                            .setNegativeButton(android.R.string.cancel, clickListener)
                            .setOnCancelListener(cancelListener)
                            .create().show();
                    return;
                }

                // Invoke request directly...
                ActivityCompat.requestPermissions(Custompage_1588255564_4a73104fd6.this, locationPermissions, 1);
                return;

            } else {
                // With geolocation disabled, every page is refused location access, and the answer
                // is not retained.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app handles it, and
     * tracks load state and errors.
     */
    final class PageClient extends WebViewClient {

        /**
         * The last URL this client handled or passed out; the about:blank branch of
         * handleUrlLoading replays it.
         */
        String lastUrl = "";

        private void handleLoadError(final WebView view, final String failingUrl) {

            // Failures of sub-resources or other pages are ignored; only the page in currentUrl
            // triggers the blank page and the dialog.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {

                // This is the current, auto-loading, web page
                view.loadUrl("about:blank");

                // Only show dialog if activity is resumed
                if (isResumed && !isFinishing()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage_1588255564_4a73104fd6.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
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

        /**
         * Builds the intent with IntentUtils and reports any failure, not only a missing app, as a
         * toast with a false result.
         */
        private boolean openWithIntent(Uri intentUri, String resolvedUrl) {
            lastUrl = intentUri.toString();
            try {
                Intent intent = IntentUtils.createIntent(intentUri, resolvedUrl);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Returns true when the URL was handled here and the WebView must not load it, and false
         * to let the WebView load it in place. The checks run in order: explicit external URLs,
         * then tel, sms and smsto only when links stay internal, then mailto, geo, market and
         * vnd.youtube, and finally the external or internal default.
         */
        private boolean handleUrlLoading(final WebView view, final Uri uri) {

            final String scheme = uri.getScheme();
            String url = uri.toString();

            // Handle explicit external urls (have to be handled, no matter what)
            if (UriUtils.isExplicitExternalUrl(uri)) {

                // Explicit external URLs are handled before any scheme check, and whether opening
                // them works or fails, the WebView is kept from loading them.
                if (!IntentUtils.openExternal(Custompage_1588255564_4a73104fd6.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Handle these url schemes no matter of the handleUrlsExternally setting
            else if ("tel".equals(scheme)) {
                // tel links open the dialer rather than calling directly; the URI goes through
                // UriUtils.toDialUri and then UriMapper.applyCode before the intent is built.
                startIntentOrToast(Intent.ACTION_DIAL, UriMapper.applyCode(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;

            } else {
                // When handleUrlsExternally is true, sms and smsto links skip this branch and
                // reach the default external handling below.
                if (!handleUrlsExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    openWithIntent(UriMapper.applyCode(uri, 5432), scheme);
                    return true;

                } else if ("mailto".equals(scheme)) {
                    startIntentOrToast(Intent.ACTION_VIEW, UriMapper.applyCode(uri, 5418), R.string.no_email_clients_configured);
                    return true;

                } else if ("geo".equals(scheme)) {
                    startIntentOrToast(Intent.ACTION_VIEW, UriMapper.applyCode(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;

                } else if ("market".equals(scheme)) {
                    startIntentOrToast(Intent.ACTION_VIEW, UriMapper.applyCode(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;

                } else if ("vnd.youtube".equals(scheme)) {
                    startIntentOrToast(Intent.ACTION_VIEW, UriMapper.applyCode(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;

                } else if (handleUrlsExternally) {

                    // Default handling of external urls
                    Uri targetUri = null;
                    String targetUrl = null;
                    try {
                        // Internal URLs return false, so even in external mode they load inside
                        // the WebView.
                        if (UriUtils.isInternalUrl(uri)) {
                            // load internal urls locally
                            lastUrl = url;
                            return false;
                        }
                        targetUri = UriMapper
                                .resolve(uri);
                        targetUrl = targetUri.toString();
                        try {
                            // ActivityNotFoundException is handled here so it gives its own toast;
                            // any other exception in this block falls to the outer catch and the
                            // fallback toasts below.
                            IntentUtils.openInBrowser(view.getContext(), targetUrl);
                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        lastUrl = targetUrl;
                        return true;
                    } catch (Exception e) {
                    }
                    // Fallback after an exception: the toast shows the formatted original URL if
                    // it was internal, the resolved target if resolve succeeded, and otherwise the
                    // original URL.
                    if (UriUtils.isInternalUrl(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.formatForDisplay((UriUtils.toDisplayString(uri)))),
                                Toast.LENGTH_SHORT).show();

                    } else if (targetUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.toDisplayString(targetUri)), Toast.LENGTH_SHORT)
                                .show();
                        lastUrl = targetUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.toDisplayString((uri))),
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;

                } else {
                    // Internal, loadable urls
                    if ("file:///android_asset/webkit/".equals(url)) {
                        // ignore the webkit info screen
                        return false;
                    } else if ("about:blank".equalsIgnoreCase(url)) {
                        // force load of last url
                        final Uri parseUri = Uri.parse(lastUrl);
                        boolean handleUri = false;
                        if (parseUri != null) {
                            // must handle special schemes again
                            String limitedScheme = parseUri.getScheme();
                            handleUri = "andromo".equals(limitedScheme)
                                    || "tel".equals(limitedScheme)
                                    || "mailto".equals(limitedScheme)
                                    || "geo".equals(limitedScheme)
                                    || "market".equals(limitedScheme)
                                    || "vnd.youtube".equals(limitedScheme)
                                    || "sms".equals(limitedScheme)
                                    || "smsto".equals(limitedScheme);
                        }
                        if (handleUri) {
                            // handle the uri again
                            handleUrlLoading(view, parseUri);

                        } else {
                            view.loadUrl(lastUrl);
                        }
                        return true;

                    } else {
                        // Any other URL loads in place and becomes the URL a later about:blank
                        // replays.
                        lastUrl = url;
                        return false; // load locally
                    }
                }
            }
        }

        /**
         * Records the URI as lastUrl before trying, so it is recorded even when no activity can
         * handle the intent. Passing errorMessageRes 0 suppresses the toast.
         */
        private boolean startIntentOrToast(final String action, final Uri uri, final int errorMessageRes) {
            lastUrl = uri.toString();
            try {
                Intent dialIntent = new Intent(action, uri);
                startActivity(dialIntent);
            } catch (Exception e) {
                if (errorMessageRes != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final void onPageFinished(WebView view, String url) {

            // Clearing loading and collapsing the refresh item undoes what onPageStarted set up.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Pushes cookies set by the finished page to storage right away rather than waiting
            // for the next periodic sync.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Removes history when the blank error page finishes, so Back does not land on it
                // or on the failed page.
                view.clearHistory();
            }
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The blank page shown after an error is not recorded, so currentUrl keeps pointing at
            // the page to retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true;
            showRefreshing();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback; it and the request-based overload below both end up in
            // handleLoadError.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            error.getErrorCode();
            // Only the failing URL is used, and handleLoadError acts just when it equals
            // currentUrl.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The renderer crashed, so the WebView is destroyed and the shared field nulled; the
            // activity's null checks then skip their WebView calls.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            // Returning true reports the crash as handled, so the app process is not killed along
            // with the renderer.
            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Uri uri = request.getUrl();
            return handleUrlLoading(view, uri);
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is treated as handled, so the WebView does not load it, and it
            // is stored as lastUrl.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                return handleUrlLoading(view, Uri.parse(url));
            }
        }
    }
}
