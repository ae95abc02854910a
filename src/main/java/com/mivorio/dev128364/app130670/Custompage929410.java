/*
 * Shows one WebView page under a toolbar and decides where each link opens. On create, the page
 * comes from a bundled asset named by an intent extra, from saved WebView state, or from a URL in
 * string resources. The nested view client routes each link: app links and tel, mailto, geo,
 * market and vnd.youtube links go to other activities, while web links load in place or open in
 * the browser. The chrome client answers geolocation prompts through the runtime permission flow,
 * and onRequestPermissionsResult completes the pending callback. The activity and both clients
 * share the current URL, the loading flag and refresh item behind the spinner, the resumed flag
 * that gates the error dialog, and the pending geolocation callback.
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
import android.support.v4.content.ContextCompat;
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

public class Custompage929410 extends MivorioActivity {
	/**
	 * One checker is shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * While this is false, onCreate leaves WebView geolocation off and every geolocation prompt is
	 * denied at once without being retained.
	 */
	private boolean geolocationEnabled = false;
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Set when a geolocation prompt needs runtime permission, and held until the dialog choice or
	 * onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	WebView webView;
	MenuItem refreshItem;
	private String currentUrl;
	/**
	 * -1 means no index has been assigned yet; onCreate fills it in only in that case.
	 */
	int activityIndex = -1;
	/**
	 * True between onResume and onPause; handleLoadError shows its retry dialog only while this is
	 * true.
	 */
	private boolean resumed;
	private int pendingRequestCode = -1;
	/**
	 * With this true, handleUrl skips the sms branch and returns from the intent-handling branch
	 * for every scheme after vnd.youtube. The asset and about:blank handling after that branch
	 * then runs only when this is false.
	 */
	private boolean useIntentHandling = true;
	private boolean loading = false;
	/**
	 * Feeds all five zoom and viewport settings in onCreate, so one flag turns pinch zoom and wide
	 * viewport on or off together.
	 */
	private boolean zoomEnabled = true;
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage929410_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Assign a code if none has been set yet
		if (activityIndex == -1)
		{
			// The factory assigns an index for this activity.
			activityIndex = ActivityIntentFactory.getActivityIndex(this);
		}
		
		// Set the title of the page.
		setToolbarTitle(R.string.Custompage929410_activity_title);
		
		// Setup the web view
		CookieSyncManager.createInstance(this);
		// The layout set in setContentView() must contain a WebView with id webView1, or the calls
		// below throw on null.
		webView = (WebView)findViewById(R.id.webView1);     
		webView.setWebChromeClient(new PageChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		PageViewClient pageViewClient = new PageViewClient(); 
		webView.setWebViewClient(pageViewClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the app package name, so it points inside this app's own
        // data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // From API 21 on, mixed http/https content is allowed in compatibility mode, and
        // third-party cookies are accepted for this view.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
		if (Build.VERSION.SDK_INT > 7)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// Built-in zoom gestures follow zoomEnabled, but the on-screen zoom buttons stay hidden
		// either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Downloads are passed to any app that can view the URL with its MIME type. If no such app
        // exists, the URL opens in the browser instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                openIntent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(openIntent);
                }
                catch (ActivityNotFoundException exception)
                {
                    BrowserLauncher.openInBrowser(webView.getContext(), url);
                }
            }
        });

		// The page is chosen in a fixed order: a non-empty extra wins, then saved state, then the
		// default URL. A null extra is handled the same as an empty one.
		String page = "";
		Intent navIntent = getIntent();
		if (navIntent != null)
		{
			page = getIntent().getStringExtra("com.mivorio.dev128364.app130670.NAVIGATION_PAGE");
		}
		
		if (page != null && !page.equals(""))
		{
			String url = "file:///android_asset/Custompage929410" + page;
			webView.loadUrl(url);
		}
		else
		{
			if (savedInstanceState != null)
			{
				// Pairs with saveState in onSaveInstanceState; saved state is only used when no
				// page extra was passed.
				webView.restoreState(savedInstanceState);
			}
			else
			{
				webView.loadUrl(getString(R.string.Custompage929410_webview_content));
			}
		}

	    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	    // Loads the content ad into its container with ad mode NONE.
	    AdHelper.loadContentAd(this, contentAdLayout, AdConfig.AdMode.NONE, false);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

    /**
     * Calls a public no-argument WebView method by name through reflection. It does nothing when
     * webView is null, which happens after the render process dies, and it ignores any lookup or
     * invocation failure.
     */
    private void invokeWebViewMethod(String name)
    {
        if (webView != null)
        {
            try
            {
                Class<WebView> clazz = WebView.class;
                Method method = clazz.getMethod(name);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e) {}
            catch (IllegalAccessException e) {}
            catch (InvocationTargetException e) {}
        }
    }

	@Override
	public void onResume() {
		super.onResume();
        // Resumes the WebView and restarts cookie syncing, mirroring the steps in onPause.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
        // Pauses the WebView's work while the activity is hidden and stops the periodic cookie
        // sync.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null)
		{
			// Skipped after onRenderProcessGone has destroyed and nulled the view.
			webView.saveState(outState);
		}
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	    // Repeats the ad load from onCreate when the base class triggers a delayed load.
	    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	    AdHelper.loadContentAd(this, contentAdLayout, AdConfig.AdMode.NONE, false);
	}

	final class PageChromeClient extends WebChromeClient {
    	@Override
    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size. For example, a 5 MB estimate receives a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    	
    	@Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Invoking with allow=false and retain=false answers the page without remembering the
            // choice, so the next prompt asks again.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            
            // Both fine and coarse location must already be granted to allow access without a
            // runtime request.
            if (ContextCompat.checkSelfPermission(Custompage929410.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage929410.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // The callback and origin are stored so the answer can be given later, from the
                // dialog or from onRequestPermissionsResult.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                // When Android suggests a rationale, a dialog explains it first. OK requests both
                // permissions with request code 1, while Cancel or dismissing the dialog denies
                // the pending prompt.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage929410.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage929410.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    final String reason = getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener reasonClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat
                                            .requestPermissions(Custompage929410.this, locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage929410.this);
                    builder.setMessage(reason).setPositiveButton(android.R.string.ok, reasonClickListener).setNegativeButton(android.R.string.cancel, reasonClickListener).setOnCancelListener(cancelClickListener).create().show();
                } else {
                    // With no rationale needed, request code 1 goes straight to the system prompt,
                    // and onRequestPermissionsResult matches on that code.
                    ActivityCompat.requestPermissions(Custompage929410.this, locationPermissions, 1);
                }
            }
        }
  	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Only request code 1 with a pending prompt is handled here; anything else goes to the
		// superclass. Access is granted only if at least one result came back and every result is
		// granted. An empty array, as after an interrupted request, denies.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allPermissionsGranted = false;
			
			if (grantResults.length > 0) {
				allPermissionsGranted = true;
				for (int grantResult: grantResults) {
		            if (grantResult != PackageManager.PERMISSION_GRANTED) {
		            	allPermissionsGranted = false;
		            	break;
		            }
		        }
			}
			
			pendingGeoCallback.invoke(pendingGeoOrigin, allPermissionsGranted, false);
			// The pending state is cleared so a later result cannot answer an old prompt twice.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
        } else {
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	final class PageViewClient extends WebViewClient {
		/**
		 * The last URL this client handled or let load. The about:blank branch of handleUrl uses
		 * it to replay the previous navigation.
		 */
		String lastUrl = "";
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is swallowed: returning true stops the WebView from loading
			// anything.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}
		
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// The API 24 overload sends the request's Uri into the same handleUrl as the string
			// overload.
			return handleUrl(view, request.getUrl());
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Both error callbacks pass only the failing URL to handleLoadError; the error code is
			// read but not used.
			handleLoadError(view, failingUrl);
		}
		
		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			String failingUrl = request.getUrl().toString();
			handleLoadError(view, failingUrl);
		}

		@TargetApi(26)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroys and drops the dead WebView. Returning true tells the system the crash was
			// handled, so the app keeps running, and later activity calls check webView for null.
			if (webView != null) {
			    webView.destroy();
                webView = null;
			}

			// return false or throw an exception to have your app "crashed".
			return true;
		}

		private void handleLoadError(final WebView view, String failingUrl)
		{
			// Only a failure of the main page, recorded as currentUrl in onPageStarted, gets the
			// dialog; failed subresources are ignored. Loading about:blank hides the WebView's own
			// error page, and because onPageStarted skips about:blank, currentUrl still holds the
			// failed page for Retry.
			if (currentUrl != null && currentUrl.equals(failingUrl))
				// This error is occurring when loading the page that the user originally selected
			{
				view.loadUrl("about:blank");
				
				// Instead of the WebView's own error page, offer the user a dialog to retry the page.
				if (resumed && !isFinishing())
				{
					DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (currentUrl != null)
							{
								view.loadUrl(currentUrl);
							}
						}
					};
					
					DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						    dialog.dismiss();
						}
					};
					
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage929410.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", retryListener);
					builder.setNegativeButton("Cancel", dismissListener);
                    builder.create().show();
				}
			}
		}
		
		/**
		 * Returns true when the navigation was handled outside the WebView, or deliberately
		 * dropped, and false when the WebView should load the URL itself.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// App links go to another app; if none opens them, a toast names the URL. The WebView
			// never loads them.
			if (UriChecker.isAppUri(uri))
			{
				if (!BrowserLauncher.openAppLink(Custompage929410.this, uri))
				{
			    	Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT);
			    	toast.show();
				}

				lastUrl = uri.toString();
				return true;
			}
			
			if ("tel".equals(scheme))
			{
				String strippedNumber = UriChecker.getPhoneNumber(uri);
				// Uses DIAL rather than CALL, so the dialer opens with the stripped number and the
				// user still has to confirm the call.
				Uri tel = UriBuilder.build(strippedNumber, 5432);
				launchIntentAction("android.intent.action.DIAL", tel, R.string.dialer_not_available);
				return true;
			}
			else if (!useIntentHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                // Reached only when useIntentHandling is false; the rebuilt sms URI goes to an
                // intent made by BrowserLauncher.createIntent.
                Uri smsto = UriBuilder.build(uri, 5432);
                launchExternal(smsto, scheme);
                return true;
            }
			else if ("mailto".equals(scheme))
			{
				// mailto, geo, market and vnd.youtube links each rebuild the URI and open it with
				// ACTION_VIEW. Each uses its own not-found message.
				Uri mailto = UriBuilder.build(uri, 5418);
				launchIntentAction(android.content.Intent.ACTION_VIEW, mailto, R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				Uri geo = UriBuilder.build(uri, 5418);
				launchIntentAction(android.content.Intent.ACTION_VIEW, geo, R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				Uri marketApp = UriBuilder.build(uri, 5432);
				launchIntentAction(android.content.Intent.ACTION_VIEW, marketApp, R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				Uri youtube = UriBuilder.build(uri, 5383);
				launchIntentAction(android.content.Intent.ACTION_VIEW, youtube, R.string.no_app_found_to_open_url);
				return true;
			}
			else if (useIntentHandling)
			{
				String browserUrl = null;
				Uri intentUri = null; 
                try
            	{
                		
					// WebView-loadable URIs load in place; any other URI is converted to an
					// external form and opened in the browser.
					if (UriChecker.isWebViewUri(uri))
					{
                        lastUrl = url;
						return false;
					}
					else
					{
						intentUri = UriBuilder.buildExternal(uri);
						browserUrl = intentUri.toString();
                	}
					
					try
					{
						BrowserLauncher.openInBrowser(view.getContext(), browserUrl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = browserUrl; 
					return true;
            	} 
				catch (Exception e)
                {
					if (UriChecker.isWebViewUri(uri))
	    			{
						Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.formatForDisplay(UriChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT);
						toast.show();
	    			}
                    else if (intentUri != null)
                    {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT);
                        toast.show();
                        lastUrl = browserUrl;
                        return true;
                    }
					else
	    			{
		    			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT);
		    			toast.show();
	    			}
					
					lastUrl = url;
                }

				return true;
            }
			
			// The WebView's own webkit asset path always loads in place.
			if ("file:///android_asset/webkit/".equals(url))
			{
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url))
			{
				// Replays the previous navigation instead of showing a blank page. For example, if
				// lastUrl is "geo:0,0", its scheme matches the list, so the geo branch launches
				// the map intent again. An ordinary web URL is simply loaded back into the
				// WebView.
				Uri lastUri = Uri.parse(lastUrl);
				boolean lastUriHandled = false;
				if (lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
					if (
						"mivorio".equals(lastScheme) 
						|| "tel".equals(lastScheme)
						|| "mailto".equals(lastScheme)
						|| "geo".equals(lastScheme)
						|| "market".equals(lastScheme)
						|| "vnd.youtube".equals(lastScheme)
						|| "sms".equals(lastScheme)
						|| "smsto".equals(lastScheme)
                        )
					{
						lastUriHandled = true;
					}
				}

				if (lastUriHandled)
				{
					handleUrl(view, lastUri);
				}
				else
				{
					view.loadUrl(lastUrl);
				}

                return true;
             }
			else
			{
				// Every other URL loads in the WebView and becomes lastUrl.
				lastUrl = url;
				return false;
			}
        }
		
		@Override
        public void onLoadResource(WebView view, String url) {
        }

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Clears the loading state set in onPageStarted and stops the refresh spinner if the
			// menu exists, then writes the cookies out.
			loading = false;
			if (refreshItem != null)
			{
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

            CookieSyncManager.getInstance().sync();

			// After an error replaces the page with about:blank, clearing history keeps Back from
			// landing on that blank page.
			if (url.equals("about:blank"))
			{
				view.clearHistory();
			}
        }

		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon)
		{
			// about:blank never replaces currentUrl, so refresh and Retry still target the last
			// real page.
			if (!url.equals("about:blank"))
			{
				currentUrl = url;
			}
			
        	loading = true;
        	showRefreshing();
        }

		private boolean launchIntentAction(String action, Uri uri, int appNotFoundMessage)
		{
			// lastUrl is recorded before the launch, so it is kept even if startActivity fails.
			lastUrl = uri.toString();
			
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				// Any launch failure shows the given message, unless its resource id is 0, and
				// returns false.
				if (appNotFoundMessage != 0)
				{
					Toast toast = Toast.makeText(getApplicationContext(), appNotFoundMessage, Toast.LENGTH_SHORT);
			    	toast.show();
		    	}

	            return false;
			}
		}

		private boolean launchExternal(Uri uri, String scheme)
	    {
	        // Works like launchIntentAction, but the intent comes from
	        // BrowserLauncher.createIntent and failure always shows the generic not-found message.
	        lastUrl = uri.toString();

	        try
	        {
	            Intent intent = BrowserLauncher.createIntent(uri, scheme);
	            startActivity(intent);
	            return true;
	        }
	        catch (Exception e)
	        {
	            Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
	            toast.show();
	            return false;
	        }
	    }
	}
	
	protected final void showRefreshing() {
        if (refreshItem != null)
        {
            // Expanding the refresh item's action view shows the spinner; before the menu is
            // created this does nothing.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's history first; the activity handles Back only when there is no
        // page to go back to or the view is gone.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{    
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.webview_options_menu, menu);
	    
	    refreshItem = menu.findItem(R.id.refresh);

	    // The menu can be built after a page has already started loading, so the spinner is
	    // restarted here to match the current loading state.
	    if (loading)
	    {
	    	showRefreshing();
	    }

	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
			case R.id.refresh:
	    		if (webView != null)
	    		{
	    			// Reloads currentUrl rather than the visible page, so after an error has shown
	    			// about:blank, refresh returns to the failed page. reload() is used only when
	    			// no page has started yet.
	    			if (currentUrl != null)
	    			{
	    				webView.loadUrl(currentUrl);
	    			}
	    			else
	    			{
	    				webView.reload();
	    			}
	    		}
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
