/*
 * Hosts one WebView screen that loads its first page from an asset path named in the intent, from
 * the saved instance state, or from a string resource. PageWebViewClient routes each link: app
 * links and phone, mail, map, store and video schemes go to other activities, and the remaining
 * URLs either stay in the WebView or open in a browser. PageChromeClient answers geolocation
 * prompts, and when runtime location permission is missing it keeps the callback and origin in
 * fields until onRequestPermissionsResult answers request code 1. Page start and finish events set
 * the loading flag and expand or collapse the refresh item, while lifecycle methods pause and
 * resume the WebView and cookie syncing.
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

public class Custompage929775 extends MivorioActivity {

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable queries it
	 * with "material".
	 */
	private static com.mivorio.dev128364.app130670.MivorioActivity.ParentChecker parentChecker = new com.mivorio.dev128364.app130670.MivorioActivity.ParentChecker();

	/**
	 * The value -1 means the index has not been looked up yet; onCreate fills it from
	 * ActivityIntentFactory only in that case.
	 */
	int activityIndex = -1;
	private int pendingIndex = -1;

	WebView webView;
	MenuItem refreshItem;
	
	/**
	 * Holds the last page that started loading, other than about:blank; refresh, the retry dialog
	 * and handleLoadError all depend on it.
	 */
	private String currentUrl;

	/**
	 * True only between onResume and onPause, so the connection error dialog is not shown while
	 * the screen is in the background.
	 */
	private boolean resumed;
	
	/**
	 * When true, ordinary links are checked with UriChecker and either stay in the WebView or go
	 * to a browser; sms and smsto links get their own intent only when this is false.
	 */
	private boolean internalLinks = true;
	
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so that a
	 * load that began before the menu existed still shows the refresh item expanded.
	 */
	private boolean loading = false;
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it; lookup, access and
	 * invocation failures are ignored, and nothing happens once webView is null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				java.lang.reflect.Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} 
		}
	}
	
	/**
	 * Rejects a URL whose path is null or has a ".." segment, splitting on both slash and
	 * backslash; for example "/sub/page.html" gives the segments "", "sub" and "page.html" and
	 * passes, while "/../x.html" fails.
	 */
	private static boolean isInsideAssetFolder(String url) {
		String path = Uri.parse(url).getPath();
		
		if (path == null) {
			return false;
		}
		
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Both permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private final static String[] LOCATION_PERMISSIONS = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	/**
	 * Gates both the WebView geolocation setting in onCreate and whether prompts are answered at
	 * all.
	 */
	private boolean geolocationEnabled = false;
	
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * The pending prompt is kept here across an asynchronous permission request and cleared once
	 * it has been answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage929775_activity_title);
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
	
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	final class PageChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, 
				String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// The origin is allowed at once only when both fine and coarse location are
				// already granted; the last argument false means the answer is not retained.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage929775.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Custompage929775.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored so that the dialog listeners and onRequestPermissionsResult can
					// answer this prompt later.
					geoCallback = callback;
					geoOrigin = origin;
	
					// When a rationale is due, a dialog explains the request first: OK asks for
					// the permissions, while Cancel or dismissing the dialog denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage929775.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Custompage929775.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String msg = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Custompage929775.this, LOCATION_PERMISSIONS, 1);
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
						new android.support.v7.app.AlertDialog.Builder(Custompage929775.this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					} else {
						// Without a rationale the permissions are requested directly, and the
						// answer arrives in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Custompage929775.this, LOCATION_PERMISSIONS, 1);
					}
				}
			} else {
				// With geolocation disabled every origin is denied immediately.
				callback.invoke(origin, false, false);
			}
		}
	}
	
	final class PageWebViewClient extends WebViewClient {
		/**
		 * Records the last URL this client handled, so that a later about:blank navigation can
		 * replay it.
		 */
		String lastUrl = "";
		
		/**
		 * Records the URI as lastUrl before trying to start the activity. Any exception shows the
		 * given message, unless it is 0, and the method returns false; the callers here ignore the
		 * result.
		 */
		private boolean launchIntent(String intentAction, Uri uri, int failureMessage) {
			lastUrl = uri.toString();
			
			boolean result;
			
			try {
				Intent intent = new Intent(intentAction, uri);
				startActivity(intent);
				result = true;
			} catch (Exception ex) {
				if (failureMessage != 0) {
					Toast.makeText(getApplicationContext(), failureMessage, Toast.LENGTH_SHORT).show();
				}
				
				result = false;
			}
			
			return result;
		}
		
		/**
		 * Returning true stops the WebView from loading the URI, and false lets it load. The
		 * checks run in order: app URIs first, then tel, sms and smsto, mailto, geo, market and
		 * vnd.youtube, then the general branch.
		 */
		private boolean handleUrlScheme(final WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			if (UriChecker.isAppUri(uri)) {
				if (!BrowserLauncher.openAppLink(Custompage929775.this, uri)) {
					Toast.makeText(getApplicationContext(),	getString(R.string.failed_to_open_url, UriChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				
				return true;
			} else if ("tel".equals(scheme)) {
				// The phone number is taken from the URI and rebuilt, and ACTION_DIAL opens the
				// dialer with that number without placing the call.
				launchIntent(Intent.ACTION_DIAL, UriBuilder.build(UriChecker.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!internalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUrlIntent(UriBuilder.build(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418),  R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else {
				if (internalLinks) {
					Uri uriToOpen = null;
					String stringToOpen = null;
					
					try {
						// URIs that UriChecker accepts for the WebView load in place and become
						// lastUrl.
						if (UriChecker.isWebViewUri(uri)) {
							lastUrl = uriString;
							return false;
						}
						
						// Any other URI is converted and opened in a browser. A missing browser
						// only shows a message, and the link still counts as handled.
						uriToOpen = UriBuilder.buildExternal(uri);
						stringToOpen = uriToOpen.toString();
						
						try {
							BrowserLauncher.openInBrowser(view.getContext(), stringToOpen);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(getApplicationContext(),	R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = stringToOpen;
						
						return true;
					} catch (Exception ex) {
						// falls through to the failure messages below
					}
					
					// Reached only after an exception. The message shows the original URI when it
					// was meant for the WebView, then the converted URI if one was built, and
					// otherwise the original URI.
					if (UriChecker.isWebViewUri(uri)) {
						Toast.makeText(getApplicationContext(),	getString(R.string.failed_to_open_url, UriChecker.formatForDisplay(UriChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
						
						return true;
					} else if (uriToOpen != null) {
						Toast.makeText(getApplicationContext(),	getString(R.string.failed_to_open_url, UriChecker.getDisplayUrl(uriToOpen)), Toast.LENGTH_SHORT).show();
						lastUrl = stringToOpen;
						
						return true;
					} else {
						Toast.makeText(getApplicationContext(),	getString(R.string.failed_to_open_url, UriChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
						
						return true;
					}
				} else if ("file:///android_asset/webkit/".equals(uriString)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(uriString)) {
					// A blank page replays lastUrl: a scheme handled above is sent through this
					// method again, and anything else is loaded into the WebView.
					Uri lastUri = Uri.parse(lastUrl);
					
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();

						if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
							handleUrlScheme(view, lastUri);
						} else {
							view.loadUrl(lastUrl);
						}
					}
					
					return true;
				}
				// Every other URL loads in the WebView and becomes lastUrl.
				lastUrl = uriString;
				return false;
			}
		}
		
		/**
		 * Starts the intent that BrowserLauncher builds for the sms or smsto scheme, showing a
		 * message and returning false if that fails.
		 */
		private boolean launchUrlIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			
			try {
				Intent smsIntent;
				
				smsIntent = BrowserLauncher.createIntent(uri, scheme);
				startActivity(smsIntent);
				
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(),	R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			
			return false;
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// API 24 and later deliver a request object; both overloads share handleUrlScheme.
			Uri uri = request.getUrl();
			
			return handleUrlScheme(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and swallowed by returning true, so nothing loads.
			if (url == null || url.equals("")) {
				lastUrl = url;

				return true;
			}

			Uri uri = Uri.parse(url);
			
			return handleUrlScheme(view, uri);
		}
		
		private void handleLoadError(final WebView view, String url) {
			// Only a failure of the main page, where the URL equals currentUrl, replaces the
			// content with about:blank; failed subresources are ignored.
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				
				// The dialog needs a live, resumed activity, and Retry reloads currentUrl, which
				// onPageStarted never sets to about:blank.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage929775.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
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
		public void onPageFinished(WebView view, String url) {
			loading = false;
			
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			
			// Pushes the cookies gathered during this page to storage.
			CookieSyncManager.getInstance().sync();
			
			// Clearing history once the blank page finishes leaves canGoBack false, so the back
			// key then falls through to the activity.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that refresh and retry still target the real page.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			
			loading = true;
			
			updateRefreshItem();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			
			String url = request.getUrl().toString();
			
			handleLoadError(view, url);
		}
		
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (activityIndex == -1) {
			activityIndex = ActivityIntentFactory.getActivityIndex(this);
		}
		
		setToolbarTitle(R.string.Custompage929775_activity_title);
		
		// The sync manager must exist before onResume, onPause and onPageFinished call
		// getInstance.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new PageChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			
			// On API 21 and later, third-party cookies are accepted for this WebView.
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);

		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download is first offered to any app that can view the URL with its MIME type, and
		// falls back to the browser when none can.
		webView.setDownloadListener(new DownloadListener() {
			@Override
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
		
		// A page passed in the intent is loaded from the assets; otherwise the saved
		// state or the configured content is used.
		String page = "";
		
		Intent intent = getIntent();
		
		if (intent != null) {
			// The extra is appended to the asset base. It must be non-empty and free of ".."
			// segments, otherwise the saved state or the configured content is used.
			page = intent.getStringExtra("com.mivorio.dev128364.app130670.NAVIGATION_PAGE");
		}
		
		if (page != null && !page.equals("") && isInsideAssetFolder("file:///android_asset/Custompage929775" + page)) {
			String url = "file:///android_asset/Custompage929775" + page;

			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			String url = getString(R.string.Custompage929775_webview_content);
			
			webView.loadUrl(url);
		}
		
		
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdMode.NONE, false);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdMode.NONE, false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		
		// If a page is already loading when the menu is built, the refresh item is expanded at
		// once.
		refreshItem = menu.findItem(R.id.refresh);
		
		if (loading) {
			updateRefreshItem();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// The back key first walks the WebView history, and only leaves the screen when there is
		// none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
		    webView.goBack();
		    return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
		if (itemId == R.id.refresh) {
			if (webView != null) {
				// Loading currentUrl instead of calling reload brings back the real page after an
				// error has replaced it with about:blank.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		invokeWebViewMethod("onPause");
		
		CookieSyncManager.getInstance().stopSync();
		
		resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles only request code 1 with a pending prompt. The origin is allowed only if the
		// results are non-empty and all granted, so an empty result, as from an interrupted
		// request, denies it.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean allowed = false;
			
			if (grantResults.length > 0) {
				allowed = true;
				
				for (int r : grantResults) {
					if (r != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			}
			geoCallback.invoke(geoOrigin, allowed, false);
			
			// Cleared so that a later result cannot answer the same prompt twice.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		invokeWebViewMethod("onResume");
		
		// Resumes the cookie syncing that onPause stopped.
		CookieSyncManager.getInstance().startSync();
		
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saves the WebView history for onCreate to restore when no asset page is given.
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
	
	/**
	 * Expands the refresh item's action view while a page loads; onPageFinished collapses it
	 * again.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
}
