/*
 * Hosts one WebView that shows bundled HTML pages. It wires a page client that tracks loading
 * state and the last loaded URL, and a chrome client that answers page geolocation prompts. Every
 * navigation the WebView asks about goes through handleUrlOverride, which sends app, phone, SMS,
 * mail, map, market and video links to outside apps and decides whether other links stay in the
 * view. A location prompt stores its callback in pendingCallback and pendingOrigin until the
 * runtime permission result arrives with request code 1. Lifecycle methods pause and resume the
 * WebView and cookie syncing, and save and restore its state across recreation.
 */
package com.mivorio.dev128364.app130670;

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

public class Html158978 extends MivorioActivity {

    /**
     * Set in onCreate and set to null in onRenderProcessGone, so later callers check it for null
     * before use.
     */
    WebView webView;

    /**
     * When false, sms and smsto links go out through launchIntentForUri. When true, the branch in
     * handleUrlOverride keeps web URIs in the view and sends all other URIs to an external app.
     */
    private boolean handleLocally = false;
    /**
     * The last non-blank URL whose load started. Refresh and Retry reload it, and
     * showConnectionError uses it to react only to main-page failures.
     */
    private String lastUrl;
    /**
     * -1 means the index has not been fetched yet; onCreate fills it in only in that case.
     */
    int activityIndex = -1;
    private int cachedIndex = -1;
    /**
     * True between onResume and onPause; the connection error dialog is shown only while it is
     * true.
     */
    private boolean resumed;
    /**
     * True from onPageStarted until onPageFinished, so a menu built in the middle of a load can
     * restart the refresh animation.
     */
    private boolean pageLoading = false;

    /**
     * Null until onCreateOptionsMenu runs, which is why both animation helpers check it first.
     */
    MenuItem refreshItem;

    /**
     * While false, every page location prompt is refused at once and the WebView's geolocation
     * setting is never switched on.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Static, so one checker is shared by all instances of this activity.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    protected boolean isParentReachable() {
	return parentHelper.isReachable(this, "material");
    }

    protected String getActivityTitleForAnalytics() { return getString(R.string.Html158978_activity_title); }

    protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on the
     * current view. A missing method, access failure or exception thrown inside it is swallowed,
     * so the call becomes a no-op.
     */
    private void invokeWebViewMethod(String name) {
	if (webView == null) return;
	try {
	    Method m = WebView.class.getMethod(name);
	    m.invoke(webView);
	} catch (NoSuchMethodException e) {
	} catch (IllegalAccessException e) {
	} catch (InvocationTargetException e) {
	}
    }

    /**
     * Handles database quota and geolocation prompts for the WebView; it reads and writes the
     * activity's pending prompt fields.
     */
    final class ChromeWebViewClient extends WebChromeClient {
	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
	    // Grants twice the page's estimate, e.g. an estimated 5 MB gives a 10 MB quota.
	    quotaUpdater.updateQuota(estimatedSize * 2);
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
	    if (!geolocationEnabled) {
		// Refuses this request and does not retain the decision (third argument false).
		callback.invoke(origin, false, false);
		return;
	    }
	    // Both fine and coarse location must already be granted; if either is missing, the request
	    // path below is taken.
	    boolean hasLocationPermission = android.support.v4.content.ContextCompat.checkSelfPermission(Html158978.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html158978.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED;
	    if (hasLocationPermission) {
		callback.invoke(origin, true, false);
	    } else {
                // Stored so the dialog buttons and onRequestPermissionsResult can answer this page
                // later; a newer prompt overwrites an older pending one.
                pendingCallback = callback;
                pendingOrigin = origin;
                // Shows an explanation first when the system reports that the user already
                // declined once.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html158978.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html158978.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Request code 1 must match the check in
                                    // onRequestPermissionsResult, or the page callback is never
                                    // answered.
                                    ActivityCompat.requestPermissions(Html158978.this, locationPermissions, 1);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingCallback.invoke(pendingOrigin, false, false);
                                    break;
                                }
                            }
                        }
                    };
                    // Cancelling the dialog with Back or an outside tap also refuses, so the page
                    // is not left waiting for an answer.
                    new android.support.v7.app.AlertDialog.Builder(Html158978.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingCallback.invoke(pendingOrigin, false, false);
                        }
                    }).create().show();
                } else {
                    // No explanation is needed, so the system permission dialog is shown directly.
                    ActivityCompat.requestPermissions(Html158978.this, locationPermissions, 1);
                }
	    }
	}
    }
    // ---------------------------------------------------------------------------------------------
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted = false;
        // Results for any other request code, or results arriving with no prompt pending, are
        // passed on to the superclass untouched.
        if (requestCode != 1 || pendingCallback == null || pendingOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array, as when the request is interrupted, leaves permissionGranted
        // false. Every entry must be granted, e.g. [GRANTED, DENIED] gives false.
        if (grantResults.length > 0) {
            permissionGranted = true;
            for(int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                }
            }
        }
        pendingCallback.invoke(pendingOrigin, permissionGranted, false);
        // Cleared so a later code-1 result with nothing pending goes to the superclass.
        pendingCallback = null;
        pendingOrigin = null;
    }

    /**
     * Tracks page loads, turns main-page load errors into a blank page plus a Retry dialog, and
     * routes navigations through handleUrlOverride.
     */
    final class PageWebViewClient extends WebViewClient {
	/**
	 * The URL most recently dispatched by the override logic; it is replayed when the page asks
	 * for about:blank.
	 */
	String handledUrl = "";

	private void showConnectionError(WebView view, final String url) {
	    // Reacts only when the failing URL is the current main page. A failed image or script has
	    // a different URL than lastUrl and is ignored.
	    if (Html158978.this.lastUrl == null || !Html158978.this.lastUrl.equals(url)) return;
	    final WebView finalView = view;
	    // Replaces the error page with a blank one. lastUrl keeps the failed URL because
	    // onPageStarted skips about:blank, so Retry and Refresh still target it.
	    view.loadUrl("about:blank");
	    // Without a visible, active activity no dialog is shown, and only the blank page remains.
	    if (!resumed || isFinishing()) return;
	    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html158978.this);
	    builder.setTitle("No Internet connection");
	    builder.setMessage("Please check your connection and try again.");
	    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		    if (Html158978.this.lastUrl != null) {
			finalView.loadUrl(Html158978.this.lastUrl);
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

	/**
	 * Records the URI as handled before trying. Any exception from building or starting the intent
	 * ends in a toast and a false result.
	 */
	private boolean launchIntentForUri(Uri uri, String scheme) {
	    handledUrl = uri.toString();
	    try {
		Intent intent = BrowserLauncher.createIntent(uri, scheme);
		startActivity(intent);
		return true;
	    } catch (Exception e) {
	    }

	    Toast.makeText(Html158978.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	    return false;
	}

        @Override
	public void onLoadResource(WebView view, String url) {

        }

	@Override
	public void onPageFinished(WebView view, String url) {
	    // Ends the loading state and collapses the refresh action view that startRefreshAnimation
	    // expanded.
	    Html158978.this.pageLoading = false;
	    if (refreshItem != null) {
		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	    }
	    CookieSyncManager.getInstance().sync();
	    if (url.equals("about:blank")) {
		// Clears the back stack after the error blank page, so Back cannot step into the failed or
		// blank entry.
		view.clearHistory();
	    }
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    // about:blank is excluded so Refresh and Retry keep the real page.
	    if (!url.equals("about:blank")) {
		Html158978.this.lastUrl = url;
	    }
	    Html158978.this.pageLoading = true;
	    startRefreshAnimation();
	}

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
            // After the renderer dies the view is destroyed and dropped; returning true reports
            // the loss as handled instead of letting the app terminate.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true; // Do not crash the app
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	    // Newer-API entry point; it forwards the request's URI to the shared routing logic.
	    return handleUrlOverride(view, request.getUrl());
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    // A null or empty URL is recorded and blocked from loading.
	    if (url == null || url.equals("")) {
		handledUrl = url;
		return true;
	    }

	    return handleUrlOverride(view, Uri.parse(url));
	}

	/**
	 * Returns true when the navigation was handled here and the WebView must not load it, and
	 * false to let the WebView load it. The checks run in order, so app URIs and tel links are
	 * routed before the handleLocally branch can see them.
	 */
	private boolean handleUrlOverride(WebView view, Uri uri) {
	    String scheme = uri.getScheme();
	    String url = uri.toString();

	    // App URIs are always consumed; a failed launch only shows a toast naming the link.
	    if (UriChecker.isAppUri(uri)) {
		if (!BrowserLauncher.openAppLink(Html158978.this, uri)) {
		    String displayName = UriChecker.getDisplayUrl(uri);
		    Toast.makeText(Html158978.this.getApplicationContext(), Html158978.this.getString(R.string.failed_to_open_url, displayName), Toast.LENGTH_SHORT).show();
		}
		handledUrl = uri.toString();
		return true;
	    }
	    if ("tel".equals(scheme)) {
		String phoneNumber = UriChecker.getPhoneNumber(uri);
		// Phone links open the dialer through ACTION_DIAL rather than placing a call.
		launchIntent(Intent.ACTION_DIAL, UriBuilder.build(phoneNumber, 5432), R.string.dialer_not_available);
		return true;
	    }
	    // When handleLocally is true, SMS links skip this step and reach the handleLocally branch
	    // further down.
	    if (false == Html158978.this.handleLocally) {
		if ("sms".equals(scheme) || "smsto".equals(scheme)) {
		    launchIntentForUri(UriBuilder.build(uri, 5432), scheme);
		    return true;
		}
	    }
	    if ("mailto".equals(scheme)) {
		launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
		return true;
	    }
	    if ("geo".equals(scheme)) {
		launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
		return true;
	    }
	    if ("market".equals(scheme)) {
		launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
		return true;
	    }
	    if ("vnd.youtube".equals(scheme)) {
		launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
		return true;
	    }
	    if (Html158978.this.handleLocally) {
		// Web URLs stay in the WebView, everything else is handed to an external app
		Uri newUri = null;
		String newUrl = null;
		try {
		    if (UriChecker.isWebViewUri(uri)) {
			handledUrl = url;
			return false;
		    }
		    // Non-web URIs are rebuilt and opened in an external browser. A missing app only shows
		    // a toast, and the link still counts as handled.
		    newUri = UriBuilder.buildExternal(uri);
		    newUrl = newUri.toString();
		    try {
			BrowserLauncher.openInBrowser(view.getContext(), newUrl);
		    } catch (ActivityNotFoundException ex) {
			Toast.makeText(Html158978.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		    }
		    handledUrl = newUrl;
		    return true;
		} catch (Exception e) {
		}
		// Reached only when an exception escaped the try block above.
		String errorString = null;
		if (UriChecker.isWebViewUri(uri)) {
		    errorString = Html158978.this.getString(R.string.failed_to_open_url, UriChecker.formatForDisplay(UriChecker.getDisplayUrl(uri)));
		} else {
		    // A non-null newUri means the rebuild succeeded and a later step failed, so the
		    // message names the rebuilt URI.
		    if (newUri != null) {
			Toast.makeText(Html158978.this.getApplicationContext(), Html158978.this.getString(R.string.failed_to_open_url, UriChecker.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
			handledUrl = newUrl;
			return true;
		    }
		    errorString = Html158978.this.getString(R.string.failed_to_open_url, UriChecker.getDisplayUrl(uri));
		}
		Toast.makeText(Html158978.this.getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
		handledUrl = url;
		return true;
	    }
	    // This asset URL is always allowed to load inside the view.
	    if ("file:///android_asset/webkit/".equals(url)) {
		return false;
	    }
	    if ("about:blank".equalsIgnoreCase(url)) {
		// A blank page re-dispatches the last handled URL
		boolean isCustomScheme = false;
		Uri lastUri = Uri.parse(handledUrl);
		if (lastUri != null) {
		    String lastScheme = lastUri.getScheme();
		    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
			isCustomScheme = true;
		    }
		}
		if (isCustomScheme) {
		    handleUrlOverride(view, lastUri);
		} else {
		    view.loadUrl(handledUrl);
		}
		return true;
	    }
	    // Any other URL loads in the WebView and becomes the handled URL.
	    handledUrl = url;
	    return false;
	}

	/**
	 * Same pattern as launchIntentForUri but with an explicit action; a resource id of 0
	 * suppresses the failure toast.
	 */
	private boolean launchIntent(String action, Uri uri, int failedToOpenStringResId) {
	    handledUrl = uri.toString();
            try {
		Intent intent = new Intent(action, uri);
		startActivity(intent);
		return true;
	    } catch (Exception e) {
	    }
	    if (failedToOpenStringResId != 0) {
		Toast.makeText(Html158978.this.getApplicationContext(), failedToOpenStringResId, Toast.LENGTH_SHORT).show();
	    }
	    return false;
	}
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it.
     */
    protected void startRefreshAnimation() {
	if (refreshItem != null) {
	    android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}
    }

    protected void setContentView() {
	setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
	return true;
    }

    @Override
    protected boolean isDetailActivity() {
	return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
	return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// activityIndex is fetched only while it still holds the -1 default.
	if (activityIndex == -1) {
	    // Fetched once; a value already set is kept.
	    activityIndex = ActivityIntentFactory.getActivityIndex(this);
	}

	setToolbarTitle(R.string.Html158978_activity_title);
	
	// Creates the cookie sync instance that onPageFinished, onPause and onResume later fetch with
	// getInstance.
	CookieSyncManager.createInstance(this);

	webView = (WebView) findViewById(R.id.webView1);

        // Both clients are attached before the first loadUrl, so the first page's callbacks are
        // received.
        webView.setWebChromeClient(new ChromeWebViewClient());
	if (geolocationEnabled) {
	    webView.getSettings().setGeolocationEnabled(true);
	}

	webView.setWebViewClient(new PageWebViewClient());
	webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

	webView.getSettings().setLightTouchEnabled(true);
	webView.getSettings().setDatabaseEnabled(true);
	// Database storage is placed under the app's own data directory, built from the package name.
	final String databasePath = "/data/data/" + getPackageName() + "/databases/";
	webView.getSettings().setDatabasePath(databasePath);
	webView.getSettings().setDomStorageEnabled(true);
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    // On Lollipop and later, a secure page may load insecure content in compatibility mode,
	    // and this view accepts third-party cookies.
	    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	    CookieManager cookieManager = CookieManager.getInstance();
	    cookieManager.setAcceptThirdPartyCookies(webView, true);
	}

	if (android.os.Build.VERSION.SDK_INT > 7) {
	    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	}

	// Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden.
	webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	webView.getSettings().setDisplayZoomControls(false);
	webView.getSettings().setSupportZoom(zoomEnabled);
	webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	webView.getSettings().setUseWideViewPort(zoomEnabled);

	// Downloads are handed to an app registered for the URL and MIME type; if none exists, the URL
	// opens in a browser.
	webView.setDownloadListener(new DownloadListener() {
	    public void onDownloadStart(String url, String userAgent,
		    String contentDisposition, String mimetype,
		    long contentLength) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse(url), mimetype);
		try {
		    startActivity(i);
		} catch (ActivityNotFoundException ex) {
		    BrowserLauncher.openInBrowser(webView.getContext(), url);
		}
	    }});
        
        String startPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            startPage = intent.getStringExtra("com.mivorio.dev128364.app130670.NAVIGATION_PAGE");
        }
        if (startPage != null && !startPage.equals("")) {
            String pageUrl = "file:///android_asset/Html158978" + startPage;
            webView.loadUrl(pageUrl);
        } else if (savedInstanceState != null) {
	    webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html158978_webview_content));
	}

	LinearLayout textAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	// The same call is repeated in onDelayedAdLoad.
	AdHelper.loadContentAd(this, textAdLayout, AdConfig.AdMode.NONE, false);
    }

    @Override
    public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	LinearLayout textAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	AdHelper.loadContentAd(this, textAdLayout, AdConfig.AdMode.NONE, false);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.webview_options_menu, menu);
	// The item is captured for the animation helpers; if a load is already running, the animation
	// restarts.
	refreshItem = menu.findItem(R.id.refresh);
	if (pageLoading) {
	    startRefreshAnimation();
	}
	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case R.id.refresh:
	    if (webView != null) {
		// Reloading lastUrl instead of calling reload() fetches the real page again after an error
		// left about:blank showing.
		if (lastUrl != null) {
		    webView.loadUrl(lastUrl);
		} else {
		    webView.reload();
		}
	    }
	    return true;
	default:
	    return super.onOptionsItemSelected(item);
	}
    }
    
    @Override
    public void onBackPressed() {
	super.onBackPressed();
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
    public void onDestroy() {
	super.onDestroy();
    }

    @Override
    public void onPause() {
	super.onPause();
	// Pauses the WebView, stops cookie syncing and clears resumed so no error dialog appears while
	// the activity is hidden.
	invokeWebViewMethod("onPause");
	CookieSyncManager.getInstance().stopSync();
	resumed = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	if (webView != null) {
	    // Saves the view state that onCreate restores when no navigation extra is given.
	    webView.saveState(outState);
	}
    }

    @Override
    public void onResume() {
	super.onResume();
	// Mirrors onPause: resumes the WebView and cookie syncing and allows error dialogs again.
	invokeWebViewMethod("onResume");
	CookieSyncManager.getInstance().startSync();
	resumed = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back first walks the WebView's own history; only when there is none does the activity handle
	// it.
	if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	    webView.goBack();
	    return true;
	}
	return super.onKeyDown(keyCode, event);
    }


}
