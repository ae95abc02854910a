/*
 * Runs one screen around a single WebView. onCreate sets up the WebView, then loads one of three
 * things: a bundled asset named by an intent extra, the saved WebView state, or a URL from a
 * string resource. PageViewClient tracks the current URL and the loading flag, and drives the
 * refresh action view. It also replaces failed main-page loads with about:blank and offers a retry
 * dialog, and sends each navigation through handleUrl, which either hands the link to another app
 * or lets the WebView load it. PageChromeClient answers geolocation prompts; when a permission
 * request is needed it parks the WebView callback in geoCallback/geoOrigin until
 * onRequestPermissionsResult resolves it under request code 1. The lifecycle methods pause and
 * resume the WebView and cookie syncing, and keep the resumed flag that the error dialog checks.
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

public class Custompage65640 extends MivorioActivity
{
	/**
	 * Assigned in onCreate and set to null after a render-process crash, which is why later uses
	 * check it for null.
	 */
	WebView webView;
	/**
	 * Stays null until the options menu is built, so startRefreshAnimation and onPageFinished both
	 * check it before touching it.
	 */
	MenuItem refreshItem;
	/**
	 * The value -1 means not yet resolved; onCreate fills it from ActivityIntentFactory only while
	 * it is still -1.
	 */
	int activityIndex = -1;
	/**
	 * Holds the last URL whose load started, other than about:blank. Refresh and retry reload it,
	 * and handleLoadError reacts only to errors for this URL.
	 */
	private String currentUrl;
	private static String[] LOCATION_PERMISSIONS = {
		Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static ParentChecker reachabilityChecker = new ParentChecker();
	/**
	 * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
	 */
	private boolean resumed;

	private int pageIndex = -1;

	/**
	 * Chooses between handleUrl's two routing modes. When true, links that UriChecker says the
	 * WebView should not load go to a browser. When false, sms links go straight to a messaging
	 * app and about:blank replays lastUrl.
	 */
	private boolean openExternally = true;

	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
	 * can restart the spinner.
	 */
	private boolean loading = false;


	/**
	 * While false, onCreate leaves WebView geolocation off and PageChromeClient denies every
	 * prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the prompt waiting on a runtime permission request, together with geoOrigin;
	 * onRequestPermissionsResult consumes and clears both.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	// Calls a no-argument WebView method by name, ignoring it if unavailable
	private void invokeWebViewMethod(String name)
	{
		// webView is null after onRenderProcessGone, so lifecycle calls must not touch it then.
		if (webView == null) {
			return;
		}

		// getMethod finds only public methods. Any of the three reflection failures is swallowed,
		// so the activity lifecycle carries on whether or not the call succeeds.
		try {
			WebView.class.getMethod(name).invoke(webView);
		} catch (NoSuchMethodException e) {
			// ignored
		} catch (IllegalAccessException e) {
			// ignored
		} catch (InvocationTargetException e) {
			// ignored
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Custompage65640_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String [] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker with the key "material".
		return reachabilityChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Resolves the index only once, keeping a value that is already set.
		if (activityIndex == -1)
		{
			activityIndex = ActivityIntentFactory.getActivityIndex(this);
		}
				setToolbarTitle(R.string.Custompage65640_activity_title);

		// Creates the sync manager that onPause, onResume and onPageFinished later fetch with
		// getInstance, so it must come first.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		if (this.geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Puts web databases under the app's own data directory, built from the package name.
		String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and the third-party cookie setting are only set on API 21 and above.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Hides the on-screen zoom buttons while the built-in zoom set just above stays on.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(this.zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Offers each download to any app that can view the URL with its MIME type; if none can,
		// the URL opens in a browser through BrowserLauncher.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					BrowserLauncher.openInBrowser(webView.getContext(), url);
				}
			}
		});
		String pageName = "";
		Intent activityIntent = this.getIntent();
		// getStringExtra returns null when the extra is missing, and the check below handles that.
		if (activityIntent != null) pageName = activityIntent.getStringExtra("com.mivorio.dev128364.app130670.NAVIGATION_PAGE");

		if (pageName != null && !pageName.equals("")) {
			String pageNameFileUrl = "file:///android_asset/Custompage65640" + pageName;
			webView.loadUrl(pageNameFileUrl);
		} else {
			if (savedInstanceState != null) {
				// Saved history is restored only when no page extra was given, so an explicit page
				// wins over restored state.
				webView.restoreState(savedInstanceState);
			}
			else {

				String url = getString(R.string.Custompage65640_webview_content);



				webView.loadUrl(url);
			}
		}


		// Requests the content ad with mode NONE; onDelayedAdLoad repeats the same call.
		LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, container, AdConfig.AdMode.NONE, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);

		// The page may have started loading before the menu existed, so the spinner is restored
		// here.
		if (loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, container, AdConfig.AdMode.NONE, false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView history and only falls through to the activity when there
		// is none or the WebView is gone.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null) {
					// Prefers currentUrl over reload. After an error has replaced the page with
					// about:blank, refresh reloads the failed URL, not the blank page.
					if (!(currentUrl == null)) {
						webView.loadUrl(currentUrl);
					}
					else {
						webView.reload();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 matches the requests made in PageChromeClient; other codes, or a result
		// with no pending prompt, go to super.
		if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
			boolean allow = false;
			// Every result must be granted, and an empty array counts as a denial. For example,
			// [GRANTED, DENIED] gives allow = false.
			if (grantResults.length > 0) {
				allow = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allow = false;
						break;
					}
				}
			}
			// The last argument, false, means the answer is not remembered, so the origin is
			// prompted again next time.
			this.geoCallback.invoke(this.geoOrigin, allow, false);
			// Clears the pending prompt so a later result with code 1 cannot answer a callback
			// that has already been used.
			this.geoCallback = null;
			this.geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate to keep WebView history across recreation.
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
{
	super.onStop();
}

	@Override
	protected void setContentView()
	{
	setContentView(R.layout.webview_main);
}

	private class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB becomes a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
													   final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Allows at once only when both fine and coarse location are already granted.
				if ((ContextCompat.checkSelfPermission(Custompage65640.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
						(ContextCompat.checkSelfPermission(Custompage65640.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					// Location permissions were granted previously
					callback.invoke(origin, true, false);
				}
				else {
					// We don't have the access this app's requesting.  We are going to check if we should show a rationale
					// for needing the permission.
					geoCallback = callback;
					// Stored so the dialog listeners or onRequestPermissionsResult can answer the
					// prompt later.
					geoOrigin = origin;

					// If either permission calls for a rationale, a dialog comes first: OK
					// requests the permissions, while Cancel or dismissing the dialog denies the
					// prompt.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage65640.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Custompage65640.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// We don't have them, go request them.
										ActivityCompat.requestPermissions(Custompage65640.this, LOCATION_PERMISSIONS, 1);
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
						new android.support.v7.app.AlertDialog.Builder(Custompage65640.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create().show();
					}
					else {
						// We don't have them, go request them.
						ActivityCompat.requestPermissions(Custompage65640.this, LOCATION_PERMISSIONS, 1);
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
	}

	final class PageViewClient extends WebViewClient {
		/**
		 * Last URL that handleUrl or the launch helpers routed. Outside external mode, an
		 * about:blank navigation replays it.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		@Deprecated
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so refresh and retry still target the real page after
			// an error blanks the view.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Collapsing the refresh item stops the spinner that onPageStarted expanded.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// Check for this URL and if we see it, clear out the history so that back takes us back in the app.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error overloads funnel into handleLoadError with the failing URL.
			handleLoadError(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true reports the crash as handled. The dead WebView is destroyed and
			// nulled, and the null checks elsewhere rely on that.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void handleLoadError(final WebView view, String url) {
			// Reacts only to failures of the current main URL, so failed subresources are ignored.
			if (currentUrl == null || !currentUrl.equals(url)) {
				return;
			}

			// Replace the failed page with a blank one.
			view.loadUrl("about:blank");

			// The failed page is blanked even while paused, but the dialog appears only while the
			// activity is resumed and not finishing.
			if (!resumed || isFinishing()) {
				return;
			}

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage65640.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Retries currentUrl, which loading about:blank did not overwrite.
					if (currentUrl != null) {
						view.loadUrl(currentUrl);
					}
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

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overloads share handleUrl, where true means the app handled the link and false
			// lets the WebView load it.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed and nothing loads.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			else {
				Uri parsedUri = Uri.parse(url);
				return handleUrl(view, parsedUri);
			}
		}

		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			// Branch order matters: app URIs first, then the fixed schemes. sms and smsto are
			// caught only when openExternally is false; otherwise they reach the later branches.
			if (UriChecker.isAppUri(uri)) {
				if (!BrowserLauncher.openAppLink(Custompage65640.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// This is a dial link
				launchUriIntent(Intent.ACTION_DIAL, UriBuilder.build(UriChecker.getPhoneNumber(uri), 0x1538), R.string.dialer_not_available);
				return true;
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// If we are not in "open externally" mode then just go right into the messaging app
				launchIntent(UriBuilder.build(uri, 0x1538), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				// Mail to or one of its variations
				launchUriIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 0x152a), R.string.no_email_clients_configured);
				return true;
			} else if("geo".equals(scheme)) {
				// Map location
				launchUriIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 0x152a), R.string.no_app_found_to_open_map_location);
				return true;
			} else if("market".equals(scheme)) {
				// Market link
				launchUriIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 0x1538), R.string.no_app_found_to_open_market_link);
				return true;
			} else if("vnd.youtube".equals(scheme)) {
				// Youtube
				launchUriIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 0x1507), R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {
				Uri externalUri = null;
				String externalUrlString = null;
				try {
					// URLs the WebView should load stay here, everything else opens externally
					boolean isUrlHandledByWebView = UriChecker.isWebViewUri(uri);

					if (!isUrlHandledByWebView) {
						externalUri = UriBuilder.buildExternal(uri);
						externalUrlString = externalUri.toString();
						try {
							BrowserLauncher.openInBrowser(view.getContext(), externalUrlString);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = externalUrlString;
						return true;
					} else {
						lastUrl = urlString;
						return false;
					}

				} catch (Exception e) {
					if (UriChecker.isWebViewUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.formatForDisplay(UriChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					}
					else {
						if (externalUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
							lastUrl = externalUrlString;
							return true;
						}
						else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						}
					}

					lastUrl = urlString;
					return true;
				}
			} else {
	            // This exact asset URL always loads in the WebView.
	            if ("file:///android_asset/webkit/".equals(urlString)) {
	            	return false;
	            }
				else if ("about:blank".equalsIgnoreCase(urlString)) {
					// Replays lastUrl on about:blank. If its scheme is one of the app-handled
					// schemes listed, handleUrl runs on it again; for example, lastUrl "tel:123"
					// opens the dialer again. Any other URL reloads in the WebView.
					Uri lastUri = Uri.parse(lastUrl);
					boolean shouldReload = true;
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						boolean isLastUrlHandled = ("mivorio".equals(lastScheme) ||
								"tel".equals(lastScheme) ||
								"mailto".equals(lastScheme) ||
								"geo".equals(lastScheme) ||
								"market".equals(lastScheme) ||
								"vnd.youtube".equals(lastScheme) ||
								"sms".equals(lastScheme) ||
								"smsto".equals(lastScheme));

						shouldReload = !isLastUrlHandled;
					}
					if (shouldReload) {
						view.loadUrl(lastUrl);
					}
					else {
						handleUrl(view, lastUri);
					}
					return true;
				} else {
					lastUrl = urlString;
					return false;
				}
			}
		}

		/**
		 * Records lastUrl before trying, so it changes even when the launch fails. Returns true if
		 * the activity starts, otherwise shows a toast and returns false; handleUrl ignores the
		 * result.
		 */
		private boolean launchIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = BrowserLauncher.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * Like launchIntent but builds a plain Intent with the given action; an
		 * errorMessageResource of 0 suppresses the toast.
		 */
		private boolean launchUriIntent(String action, Uri uri, int errorMessageResource) {
			lastUrl = uri.toString();

			try {
				Intent intent =  new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageResource != 0) {
					Toast.makeText(getApplicationContext(), errorMessageResource, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}
	}

	/**
	 * Expands the refresh item's action view as a loading indicator; this does nothing until the
	 * menu exists, and onPageFinished collapses it.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
}
