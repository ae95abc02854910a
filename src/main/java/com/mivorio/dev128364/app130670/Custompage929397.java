/*
 * Shows a web page in a WebView and routes special links to other apps. onCreate sets up
 * JavaScript, storage, zoom, cookies and downloads, then loads one of three sources: an asset page
 * named in the launching intent, saved WebView state, or a URL string resource. Every navigation
 * goes through PageViewClient.handleUrl, which either lets the WebView load the URL or hands it to
 * an external app, and records lastUrl. onPageStarted records currentUrl, which the refresh item
 * and the load-error dialog both reuse. PageChromeClient answers geolocation prompts and may park
 * the callback in fields until onRequestPermissionsResult completes it under request code 1.
 */
package com.mivorio.dev128364.app130670;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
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

public class Custompage929397 extends MivorioActivity {

    /**
     * One static checker is shared by every instance of this activity; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    int activityIndex = Color.WHITE;
	WebView webView;
    private int requestCode = -1;
    /**
     * When true, sms and smsto links skip their own branch in handleUrl and go through the generic
     * native branch. The asset-root and about:blank branches are reached only when this is false.
     */
    private boolean useNativeHandling = true;
    MenuItem refreshItem;
    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it so that a
     * menu built while a page is still loading shows the refresh item expanded.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and every geolocation prompt is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds all five zoom and viewport settings in onCreate, so one flag turns zoom and overview
     * layout on or off together.
     */
    private boolean zoomEnabled = true;

    /**
     * Before onCreateOptionsMenu runs, refreshItem is null and this does nothing. onPageFinished
     * collapses the view again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev128364.app130670.R.string.Custompage929397_activity_title);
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
        return getResources().getStringArray(com.mivorio.dev128364.app130670.R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
	protected boolean isParentReachable() {
	    return reachabilityChecker.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // activityIndex starts as WHITE, so it is replaced only while it still holds that initial
        // value.
        if (activityIndex == Color.WHITE) {
            activityIndex = ActivityIntentFactory.getActivityIndex(this);
        }
        setToolbarTitle(com.mivorio.dev128364.app130670.R.string.Custompage929397_activity_title);

		// getInstance() in onPause, onResume and onPageFinished throws IllegalStateException
		// unless createInstance has run, so this call must come first.
		CookieSyncManager.createInstance(this);

	     // Expects the webview_main layout from setContentView() to be in place, because webView1
	     // and contentAdLayout are looked up in it.
	     webView = (WebView)findViewById(com.mivorio.dev128364.app130670.R.id.webView1);
	     webView.setWebChromeClient(new PageChromeClient());
         if (geolocationEnabled) {
             webView.getSettings().setGeolocationEnabled(true);
         }
         webView.setWebViewClient(new PageViewClient());
	     webView.getSettings().setJavaScriptEnabled(true);
	     webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	     webView.getSettings().setLightTouchEnabled(true);
	     webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for a package "a.b" it becomes
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
	    // Mixed-content mode and setAcceptThirdPartyCookies exist only from API 21, so older
	    // devices keep the defaults.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
	      // SDK_INT > 7 means API 8 and above, where setPluginState is available.
	      if (Build.VERSION.SDK_INT > 7) {
              webView.getSettings().setPluginState(WebSettings.PluginState.ON);
         }
          webView.getSettings().setBuiltInZoomControls(zoomEnabled);
          // The on-screen zoom buttons stay hidden, so pinch zoom is the only zoom gesture when
          // zoomEnabled is true.
          webView.getSettings().setDisplayZoomControls(false);
          webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The WebView downloads nothing itself. The URL and mimetype go to an ACTION_VIEW intent,
        // and the browser is used only when no activity accepts that intent.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    BrowserLauncher.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, which is why the check below tests
        // for both null and "".
        String navigationPage = "";
        final Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev128364.app130670.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            final String url = "file:///android_asset/Custompage929397" + navigationPage;
            webView.loadUrl(url);

        } else if(savedInstanceState != null) {
	    	 // The bundle holds the history that onSaveInstanceState wrote with saveState.
	    	 webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(com.mivorio.dev128364.app130670.R.string.Custompage929397_webview_content));
        }
		
 		final LinearLayout adLayout = (LinearLayout)findViewById(com.mivorio.dev128364.app130670.R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout, AdConfig.AdMode.NONE, false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev128364.app130670.R.menu.webview_options_menu, menu);
        // The item is kept for later expand and collapse calls. If a page began loading before the
        // menu existed, it is expanded here to catch up.
        refreshItem = menu.findItem(com.mivorio.dev128364.app130670.R.id.refresh);
        if (loading) {
            updateRefreshItem();
        }
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Repeats the content-ad request from onCreate with the same layout and arguments.
		final LinearLayout adLayout = (LinearLayout)findViewById(com.mivorio.dev128364.app130670.R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout, AdConfig.AdMode.NONE, false);		
	}
	
	@Override
	public void onDestroy() {		
		super.onDestroy();

	}
	
	 @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key first walks the WebView history. Returning true consumes the event so the
	    // activity stays open. With no history, or after webView has been nulled, the key goes to
	    // the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	  }
	 
		@Override
		public boolean onOptionsItemSelected(final MenuItem item) {		
			switch (item.getItemId()) {
		    case com.mivorio.dev128364.app130670.R.id.refresh:
				// Loading currentUrl instead of calling reload() matters after a load error. The
				// WebView then shows about:blank, which onPageStarted never records, so currentUrl
				// still names the failed page. reload() is used only when no page has started yet.
				if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
				}
		        return true;
		    default:
		        return super.onOptionsItemSelected(item);
		    }	
		}

    /**
     * Looks up a public no-argument method by name. A missing method or a failed call is silently
     * ignored, and nothing runs while webView is null.
     */
    private void invokeWebViewMethod(String name) {

        if (webView != null) {

            try {

                // Invoke the named no-argument WebView method by reflection
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);

            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
     */
    private boolean resumed;

	@Override
	public void onPause() {
		super.onPause();
        invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
        resumed = false;
	}

    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult checks.
     */
    private static String[] locationPermissions = new String[] {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * These hold a pending geolocation prompt from onGeolocationPermissionsShowPrompt until the
     * runtime permission result arrives.
     */
    private GeolocationPermissions.Callback permissionCallback = null;
    private String permissionOrigin = null;

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // A result for code 1 with no pending prompt, or for any other code, falls through to
        // super.
        switch (requestCode) {
            case 1:
                if (permissionCallback != null && permissionOrigin != null) {
                    // Access is granted only if there is at least one result and every result is
                    // granted. An empty array from a cancelled request gives false, and [GRANTED,
                    // DENIED] also gives false.
                    boolean result = grantResults.length > 0;
                    for (int code : grantResults) {
                        if (code != PackageManager.PERMISSION_GRANTED) {
                            result = false;
                            break;
                        }
                    }
                    // The third argument false means the WebView does not remember the answer, so
                    // the origin is asked again on its next request.
                    permissionCallback.invoke(permissionOrigin, result, false);
                    // Clearing the pending pair means a later code-1 result with no prompt goes to
                    // super.
                    permissionCallback = null;
                    permissionOrigin = null;
                    return;
                }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	@Override
	public void onResume() {
		super.onResume();
        invokeWebViewMethod("onResume");
		// Cookie sync runs only while the activity is resumed; onPause stops it after pausing the
		// WebView.
		CookieSyncManager.getInstance().startSync();
        resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Writes the back/forward history that onCreate passes to restoreState when no
			// navigation page is given.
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
		// Supplies the webview_main layout that holds webView1 and contentAdLayout.
		setContentView(com.mivorio.dev128364.app130670.R.layout.webview_main);
	}

    final class PageChromeClient extends WebChromeClient {

        /**
         * An estimated size of 5,000,000 bytes gives a new quota of 10,000,000, whatever
         * currentQuota and totalUsedQuota are.
         */
        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier,
                                            final long currentQuota, final long estimatedSize, final long totalUsedQuota,
                                            final WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedSize * 2); // twice the estimated database size
        }

        /**
         * There are three outcomes: deny at once when the flag is off, allow at once when both
         * permissions are held, or ask the user and answer later.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage929397.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                       android.support.v4.content.ContextCompat.checkSelfPermission(Custompage929397.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // The answer arrives later through the dialog or onRequestPermissionsResult, so
                // the callback and origin are kept in fields.
                permissionCallback = callback;
                permissionOrigin = origin;
                // A rationale dialog is shown first if either permission reports that a rationale
                // should be shown; otherwise the system request is made directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage929397.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Custompage929397.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String msg = getString(com.mivorio.dev128364.app130670.R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The result returns through onRequestPermissionsResult, which
                                    // completes the stored callback.
                                    ActivityCompat.requestPermissions(Custompage929397.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionCallback.invoke(permissionOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage929397.this);
                    // Cancelling the dialog with back or an outside tap denies the prompt, the
                    // same as the cancel button.
                    builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    permissionCallback.invoke(permissionOrigin, false, false);
                                }
                            });
                    builder.create().show();
                } else {
                    ActivityCompat.requestPermissions(Custompage929397.this, locationPermissions, 1);
                }
            }
        }
    }

	/**
	 * The URL of the last page that started loading, excluding about:blank; read by the refresh
	 * item and handleLoadError.
	 */
	private String currentUrl;

    final class PageViewClient extends WebViewClient {

        /**
         * The last URL handled or launched. When the WebView lands on about:blank, handleUrl
         * replays it.
         */
        String lastUrl = "";

        /**
         * lastUrl is set before the attempt, so it is recorded even when no app opens it. Any
         * exception shows a toast and returns false.
         */
        private boolean launchExternalIntent(final Uri intentUri, final String scheme) {
            lastUrl = intentUri.toString();
            try {
                final Intent intent = BrowserLauncher.createIntent(intentUri, scheme);
                startActivity(intent);
                return true;
            } catch (final Exception e) {
                Toast.makeText(getApplicationContext(), com.mivorio.dev128364.app130670.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * An errorMessage of 0 suppresses the toast. handleUrl ignores the boolean and returns
         * true anyway.
         */
        private boolean launchIntent(final String action, final Uri intentUri, final int errorMessage) {
            lastUrl = intentUri.toString();
            try {
                final Intent intent = new Intent(action, intentUri);
                startActivity(intent);
                return true;
            } catch (final Exception e) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns false to let the WebView load the URI and true when it is handled here. The
         * checks run in order, so app URIs are matched before any scheme test.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriChecker.isAppUri(uri)) {
                if (!BrowserLauncher.openAppLink(Custompage929397.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(com.mivorio.dev128364.app130670.R.string.failed_to_open_url, UriChecker.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The dialer gets a URI rebuilt from only the phone number extracted from the tel
                // link.
                launchIntent(Intent.ACTION_DIAL,
                        UriBuilder.build(UriChecker.getPhoneNumber(uri), 5432),
                        com.mivorio.dev128364.app130670.R.string.dialer_not_available);
                return true;
            } else if (!useNativeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalIntent(UriBuilder.build(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        UriBuilder.build(uri, 5418),
                        com.mivorio.dev128364.app130670.R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        UriBuilder.build(uri, 5418),
                        com.mivorio.dev128364.app130670.R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        UriBuilder.build(uri, 5432),
                        com.mivorio.dev128364.app130670.R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        UriBuilder.build(uri, 5383),
                        com.mivorio.dev128364.app130670.R.string.no_app_found_to_open_url);
                return true;
            } else if (useNativeHandling) {
                Uri intentUri = null;
                String intentUrl = null;
                try {
                    if (UriChecker.isWebViewUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    intentUri = UriBuilder.buildExternal(uri);
                    intentUrl = intentUri.toString();
                    try {
                        BrowserLauncher.openInBrowser(view.getContext(), intentUrl);
                    } catch (final ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), com.mivorio.dev128364.app130670.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                } catch (final Exception ignored) {
                }
                if (UriChecker.isWebViewUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(com.mivorio.dev128364.app130670.R.string.failed_to_open_url, UriChecker.formatForDisplay(UriChecker.getDisplayUrl(uri))),
                            Toast.LENGTH_SHORT).show();
                } else if (intentUri != null) {
                    // The converted URI is still recorded as lastUrl, and the load is blocked.
                    Toast.makeText(getApplicationContext(), getString(com.mivorio.dev128364.app130670.R.string.failed_to_open_url, UriChecker.getDisplayUrl(intentUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = intentUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(com.mivorio.dev128364.app130670.R.string.failed_to_open_url, UriChecker.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                final Uri last = Uri.parse(lastUrl);
                boolean nativeUrl = false;
                if (last != null) {
                    final String lastScheme = last.getScheme();
                    nativeUrl = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (nativeUrl) {
                    handleUrl(view, last);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Any other URL loads normally in the WebView and becomes lastUrl.
                lastUrl = url;
                return false;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // A null or empty URL is recorded and blocked by returning true.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // The request-based variant on API 24+ passes the Uri directly, so both overloads
            // share the same routing in handleUrl.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Only a failure of the current page counts; errors for other URLs, such as subresources
         * reported by the request-based callback, are ignored.
         */
        private void handleLoadError(final WebView view, final String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                // about:blank does not overwrite currentUrl in onPageStarted, so Retry and the
                // refresh item still target the failed page.
                view.loadUrl("about:blank");
                // The dialog appears only while the activity is resumed and not finishing, so a
                // failure while paused shows nothing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage929397.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (currentUrl != null) {
                                // currentUrl is read at click time, so Retry loads whatever page
                                // started most recently.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });
                    final android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
            // Returning true reports the renderer crash as handled so the app keeps running. The
            // destroyed WebView is nulled, and the null checks in onKeyDown, refresh,
            // invokeWebViewMethod and onSaveInstanceState then skip it.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
        }
        
        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Collapses the refresh view that onPageStarted expanded, and syncs cookies set by the
            // page.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history on about:blank drops the failed page from the back stack, so the
            // back key leaves the activity instead of going back to the error.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // about:blank is not recorded as the current page
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            // If the menu does not exist yet, updateRefreshItem does nothing, and
            // onCreateOptionsMenu expands the item later based on this flag.
            loading = true;
            updateRefreshItem();
        }

    }
}
