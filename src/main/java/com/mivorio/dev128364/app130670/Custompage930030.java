/*
 * Shows web content in a WebView: a bundled asset page named by the launching intent, a restored
 * saved state, or a default URL from resources, in that order of preference. PageViewClient
 * records the current page in lastPageUrl and the last requested URL, sends each link to the
 * WebView or to another app by its scheme, and shows a retry dialog when the current page fails to
 * load. PageChromeClient answers database quota requests and geolocation prompts. A geolocation
 * prompt can park its callback and origin in fields until onRequestPermissionsResult answers it
 * under request code 1. Lifecycle methods pause and resume the WebView and cookie syncing, and
 * toggle the resumed flag that the error dialog checks.
 */
package com.mivorio.dev128364.app130670;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Custompage930030 extends MivorioActivity {
  /**
   * A value of -1 means not yet looked up; onCreate fills it only while it is still -1.
   */
  int activityIndex = -1;
  /**
   * Holds the URL of the last page that started loading, excluding about:blank. Refresh, the error
   * filter and the Retry button all read it.
   */
  private String lastPageUrl;
  /**
   * True between onResume and onPause; the error dialog is only built while this is true.
   */
  private boolean resumed;
  /**
   * Stays null until the options menu is inflated, so every use checks for null first.
   */
  MenuItem refreshItem;
  WebView webView;
  private int spareState = -1;
  /**
   * When true, URLs the WebView should not show go to an outside browser and sms links skip the
   * chooser branch; when false, sms links use the chooser and other links load in place.
   */
  private boolean handleExternalUrls = true;
  /**
   * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it because a
   * page can start loading before the menu exists.
   */
  private boolean loading = false;
  /**
   * While false, onCreate never enables WebView geolocation and every location prompt is denied at
   * once.
   */
  private boolean geolocationEnabled = false;
  /**
   * Drives five zoom and viewport settings in onCreate together.
   */
  private boolean zoomEnabled = true;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * The callback and origin are set together when runtime permissions must be asked for, and both
   * are cleared once a permission result answers them.
   */
  private GeolocationPermissions.Callback pendingLocationCallback = null;
  private String pendingLocationOrigin = null;
  /**
   * The same fine and coarse pair is checked before asking, so both must be granted for a page to
   * get location.
   */
  private static String[] locationPermissions =
      new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};

  /**
   * Expands the refresh item's action view while a page loads; it does nothing before the menu
   * exists.
   */
  protected final void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Custompage930030_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Custom Page";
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

  @SuppressLint("SetJavaScriptEnabled")
  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // The index is looked up once and then kept for the life of this instance.
    if (activityIndex == -1)
      activityIndex = ActivityIntentFactory.getActivityIndex(this);

    setToolbarTitle(R.string.Custompage930030_activity_title);

      // The sync manager must exist before onResume, onPause and onPageFinished call
      // CookieSyncManager.getInstance, which onCreate running first guarantees.
      CookieSyncManager.createInstance(Custompage930030.this);
      webView = (WebView)findViewById(R.id.webView1);
      
      WebChromeClient wcc = new PageChromeClient();
      webView.setWebChromeClient(wcc);

      if (geolocationEnabled) {
        webView.getSettings().setGeolocationEnabled(true);
      }
      
      webView.setWebViewClient(new PageViewClient());
      
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);
      webView.getSettings().setDatabaseEnabled(true);
      // Puts the WebView database files under this app's own databases directory, built from the
      // package name.
      webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
      webView.getSettings().setDomStorageEnabled(true);
      // Mixed content mode and per-WebView third-party cookies are only available from API 21, so
      // older devices keep the defaults.
      if (Build.VERSION.SDK_INT >= 21) {
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptThirdPartyCookies(webView, true);
      }
      if (Build.VERSION.SDK_INT > 7) {
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      // With zoomEnabled true, pinch zoom works but the on-screen zoom buttons stay hidden, since
      // display controls are always set to false.
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);

      // Downloads are not saved by the WebView; they go to any app that can view the URL with its
      // MIME type, and to the browser when none can.
      webView.setDownloadListener(new DownloadListener() {
          public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
              Intent i = new Intent(Intent.ACTION_VIEW);
              i.setDataAndType(Uri.parse(url), mimetype);
              try {
                  startActivity(i);
              } catch (ActivityNotFoundException e) {
                  // Fall back to opening the URL externally
                  BrowserLauncher.openInBrowser(webView.getContext(), url);
              }
          }
      });


      // Stays empty when there is no intent. getStringExtra returns null when the extra is
      // missing, which the check below also covers.
      String internalPage = "";

      Intent intent = getIntent();
      if (intent != null) {
        internalPage = intent.getStringExtra("com.mivorio.dev128364.app130670.NAVIGATION_PAGE");
      }

      if (internalPage != null && !internalPage.equals("")) {
        internalPage = "file:///android_asset/Custompage930030" + internalPage;
        webView.loadUrl(internalPage);
      }
      else {
        // Saved WebView state is only restored when no navigation extra was given; an intent page
        // always wins over a restore.
        if (savedInstanceState != null)
          webView.restoreState(savedInstanceState);
        else
          webView.loadUrl(getString(R.string.Custompage930030_webview_content));
      }

    AdHelper.loadContentAd(this,
        (LinearLayout)findViewById(R.id.contentAdLayout),
        AdConfig.AdMode.NONE, false);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);

    // Covers a page that started loading before the menu was inflated, so the refresh action view
    // still reflects the loading state.
    refreshItem = menu.findItem(R.id.refresh);
    if (loading)
      startRefreshAnimation();

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(
        this,
        (LinearLayout)findViewById(R.id.contentAdLayout),
        AdConfig.AdMode.NONE, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back steps through WebView history first and only reaches the activity when there is no
    // history or the WebView was released after a renderer crash.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    if (itemId == R.id.refresh) {
      if (webView != null) {
        // Reloads lastPageUrl rather than calling reload. After an error the WebView shows
        // about:blank, so reload would only reload the blank page.
        if (lastPageUrl != null)
          webView.loadUrl(lastPageUrl);
        else
          webView.reload();
      }
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Calls a public no-argument WebView method by name through reflection. Failure to find or
   * invoke it is silently ignored, so the lifecycle callback continues either way.
   */
  private void invokeWebViewMethod(String name) {
    if (webView != null) {
      try {
        Method method = WebView.class.getMethod(name);
        method.invoke(webView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onPause() {
    super.onPause();
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    // Clearing this stops showErrorDialog from building dialogs while the activity is in the
    // background.
    resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 1 with a parked location prompt is handled here; any other result goes to
    // the superclass.
    if (requestCode != 1 || pendingLocationCallback == null || pendingLocationOrigin == null) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }

    // Granted only if there is at least one result and every result is granted; an empty result
    // counts as denied. For example, [GRANTED, DENIED] gives false.
    boolean granted = false;
    if (grantResults.length > 0) {
      granted = true;
      for (int grantResult : grantResults) {
        if (grantResult != PackageManager.PERMISSION_GRANTED) {
          granted = false;
          break;
        }
      }
    }

    // The final false asks the WebView not to retain this decision, so the page can prompt again
    // later.
    pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
    // Both fields are cleared so a later permission result cannot answer a callback that was
    // already used.
    pendingLocationCallback = null;
    pendingLocationOrigin = null;
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Pairs with restoreState in onCreate so the page history survives recreation.
    if (webView != null)
      webView.saveState(savedInstanceState);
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

  final class PageChromeClient extends WebChromeClient {
      /**
       * With an estimatedSize of 1,000,000 bytes the quota becomes 2,000,000, ignoring
       * currentQuota and totalUsedQuota.
       */
      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
          // Grant twice the size the page asked for
          quotaUpdater.updateQuota(estimatedSize * 2);
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
          // With geolocation switched off, every prompt is denied without asking the user.
          if (!geolocationEnabled) {
            callback.invoke(origin, false, false);
            return;
          }

          // Already granted?
          if (ContextCompat.checkSelfPermission(Custompage930030.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
              ContextCompat.checkSelfPermission(Custompage930030.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // When both permissions are already held, the page gets location without any dialog.
            callback.invoke(origin, true, false);
            return;
          }

          // The prompt is parked before asking, so either the dialog listeners or
          // onRequestPermissionsResult can answer it later.
          pendingLocationCallback = callback;
          pendingLocationOrigin = origin;

          // The explanation dialog appears if either permission calls for a rationale. Otherwise
          // the system request is made directly.
          if (ActivityCompat.shouldShowRequestPermissionRationale(
              Custompage930030.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
              ActivityCompat.shouldShowRequestPermissionRationale(
                  Custompage930030.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
              String message = getString(R.string.location_permission_request);
              DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialogInterface, int which) {
                      switch (which) {
                          case DialogInterface.BUTTON_POSITIVE:
                              // Request the permissions
                              ActivityCompat.requestPermissions(Custompage930030.this, locationPermissions, 1);
                              break;
                          case DialogInterface.BUTTON_NEGATIVE:
                              // Denied
                              pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                              break;
                      }
                  }};
              DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                  // Dismissed counts as denied
                  pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                }};

              // OK leads to the system permission request. Cancel or dismissing the dialog answers
              // the page with a denial.
              android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage930030.this)
                  .setMessage(message)
                  .setPositiveButton(android.R.string.ok, listener)
                  .setNegativeButton(android.R.string.cancel, listener)
                  .setOnCancelListener(cancelListener);
              builder.create().show();
          } else {
              // No explanation needed, we can request the permissions
              ActivityCompat.requestPermissions(Custompage930030.this, locationPermissions, 1);
          }
      }
  }

  final class PageViewClient extends WebViewClient {
    String lastRequestedUrl = "";
    /**
     * Errors for any URL other than the current page, such as a failed image or script, are
     * ignored. The view is blanked even when no dialog can be shown.
     */
    private void showErrorDialog(final WebView view, String url) {
      // Only handle errors for the current page
      if (lastPageUrl == null || !lastPageUrl.equals(url)) return;

      // Loading about:blank fires onPageStarted, which leaves lastPageUrl unchanged, so Retry can
      // still reload the failed page.
      view.loadUrl("about:blank");

      // No dialog is shown while the activity is paused or finishing; the blank page stays in view
      // instead.
      if (!resumed || isFinishing()) return;
      
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage930030.this);

      builder.setTitle("No Internet connection");
      builder.setMessage("Please check your connection and try again.");
    
      String continueTitle = "Retry";
      builder.setPositiveButton(continueTitle, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(android.content.DialogInterface dialog, int which) {
                  if (lastPageUrl != null)
                      view.loadUrl(lastPageUrl);
              }
          });
    
      String cancelTitle = "Cancel";
      builder.setNegativeButton(cancelTitle, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(android.content.DialogInterface dialog, int which) {
            dialog.dismiss();
          }
      });
      builder.create().show();
    }

    @Override
    public void onLoadResource(WebView view, String url) {
      super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      
      // Clearing the flag and collapsing the refresh item ends the loading indication that
      // onPageStarted started.
      loading = false;

      if (refreshItem != null)
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      // Flushes cookies after every finished page so they persist across restarts.
      CookieSyncManager.getInstance().sync();

      // After the error page finishes, history is cleared so the back key cannot step into the
      // blank page; earlier pages are dropped as well.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      // Skipping about:blank keeps the failed URL available for refresh and Retry.
      if (!url.equals("about:blank")) {
          lastPageUrl = url;
      }
      loading = true;

      startRefreshAnimation();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      
      // Older callback that gives the failing URL directly; the filtering happens in
      // showErrorDialog.
      showErrorDialog(view, failingUrl);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      error.getErrorCode();
      // Uses the request URL, so a failed subresource does not match lastPageUrl and raises no
      // dialog.
      showErrorDialog(view, request.getUrl().toString());
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
      // Release the WebView once its renderer process is gone
      if (webView != null) {
          // The WebView is destroyed and the field nulled so that back, refresh, pause and resume
          // skip it through their null checks. Returning true tells the system the app dealt with
          // the crash.
          webView.destroy();
          webView = null;
      }

      return true;
    }

    @Override 
    @TargetApi(21)
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    @TargetApi(24)
    public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
      // Newer callback; it shares the same scheme routing as the string variant below.
      return handleUrl(view, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is recorded and blocked from loading.
      if (url != null && !url.equals("")) {
        return handleUrl(view, Uri.parse(url));
      } else {
        lastRequestedUrl = url;
        return true;
      }
    }

    /**
     * Returns true when the WebView must not load the URL itself. Checks run in a fixed order: app
     * URIs, tel, sms, mailto, geo, market, vnd.youtube, then external or in-place handling. Every
     * special-scheme branch returns true even if no app could take the link, so the WebView never
     * tries to render these schemes.
     */
    private boolean handleUrl(WebView view, Uri url) {
      boolean isHandled = false;
      String scheme = url.getScheme();
      String urlString = url.toString();

      if (UriChecker.isAppUri(url)) {
        if (!BrowserLauncher.openAppLink(Custompage930030.this, url)) {
        Toast.makeText(getApplicationContext(),
            getString(R.string.failed_to_open_url, UriChecker.getDisplayUrl(url)),
            Toast.LENGTH_SHORT).show();
        }
        lastRequestedUrl = url.toString();
        return true;
      }

      if ("tel".equals(scheme)) {
        String tel = UriChecker.getPhoneNumber(url);
        // The phone number is extracted first and only it is rebuilt into the dial URI.
        Uri telUri = UriBuilder.build(tel, 5432);
        isHandled = launchActivityIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
        return true;
      }

      // sms and smsto only reach the chooser when external handling is off; otherwise they fall
      // through to the external branch.
      if (!handleExternalUrls && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        Uri smsUri = UriBuilder.build(url, 5432);
        isHandled = launchWithChooser(smsUri, scheme);
        return true;
      }

      if ("mailto".equals(scheme)) {
        Uri emailUri = UriBuilder.build(url, 5418);
        isHandled = launchActivityIntent(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
        return true;
      }

      if ("geo".equals(scheme)) {
        Uri geoUri = UriBuilder.build(url, 5418);
        isHandled = launchActivityIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
        return true;
      }

      if ("market".equals(scheme)) {
        Uri marketUri = UriBuilder.build(url, 5432);
        isHandled = launchActivityIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
        return true;
      }

      if ("vnd.youtube".equals(scheme)) {
        Uri youtubeUri = UriBuilder.build(url, 5383);
        isHandled = launchActivityIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
        return true;
      }

      // URLs UriChecker accepts stay in the WebView, and everything else is rewritten and opened
      // in an outside browser.
      if (handleExternalUrls) {
        Uri rewrittenUrl = null;
        String rewrittenUrlString = null;
        try {
          // URLs that stay inside the WebView
          if (UriChecker.isWebViewUri(url)) {
            lastRequestedUrl = urlString;
            return false;
          }
          // Any exception from rewriting, or from opening other than ActivityNotFoundException,
          // lands in the catch below.
          rewrittenUrl = UriBuilder.buildExternal(url);
          rewrittenUrlString = rewrittenUrl.toString();
          try {
            BrowserLauncher.openInBrowser(view.getContext(), rewrittenUrlString);
          } catch (ActivityNotFoundException ne) {
            Toast.makeText(getApplicationContext(),
                R.string.no_app_found_to_open_url,
                Toast.LENGTH_SHORT).show();
          }
          lastRequestedUrl = rewrittenUrlString;
          isHandled = true;
        } catch (Exception se) {
          // Each catch path marks the URL handled and shows a toast naming the best URL available:
          // the original if it belonged in the WebView, otherwise the rewritten one if it was
          // built.
          if (UriChecker.isWebViewUri(url)) {
            Toast.makeText(getApplicationContext(),
                getString(R.string.failed_to_open_url,
                UriChecker.formatForDisplay(UriChecker.getDisplayUrl(url))),
                Toast.LENGTH_SHORT).show();
            lastRequestedUrl = urlString;
            isHandled = true;          
          }
          else {
            if (rewrittenUrl != null) {
              isHandled = true;
              Toast.makeText(getApplicationContext(),
                  getString(R.string.failed_to_open_url,
                  UriChecker.getDisplayUrl(rewrittenUrl)),
                  Toast.LENGTH_SHORT).show();
              lastRequestedUrl = rewrittenUrlString;
            } else {
              isHandled = true;
              Toast.makeText(getApplicationContext(),
                  getString(
                  R.string.failed_to_open_url,
                  UriChecker.getDisplayUrl(url)),
                  Toast.LENGTH_SHORT).show();
              lastRequestedUrl = urlString;
            }
          }
        }
      } else if ("file:///android_asset/webkit/".equals(urlString)) {
        isHandled = false;
      } else {
        // If we're retrying a page...
        if ("about:blank".equalsIgnoreCase(urlString)) {
          url = Uri.parse(lastRequestedUrl);

          boolean stillNotHandled = false;

          if (url != null) {
            String lastScheme = url.getScheme();
            // Links with any of these eight schemes are re-dispatched instead of being loaded as
            // pages.
            stillNotHandled =
                "mivorio".equals(lastScheme) ||
                "tel".equals(lastScheme) ||
                "mailto".equals(lastScheme) ||
                "geo".equals(lastScheme) ||
                "market".equals(lastScheme) ||
                "vnd.youtube".equals(lastScheme) ||
                "sms".equals(lastScheme) ||
                "smsto".equals(lastScheme);
          }

          if (stillNotHandled) {
            // The recursive call's result is ignored; the blank request is reported as handled
            // either way.
            handleUrl(view, url);
          }
          else  {
            view.loadUrl(lastRequestedUrl);
          }
          isHandled = true;
        } else {
          // An ordinary URL loads in place and becomes the URL a later blank request would replay.
          isHandled = false;
          lastRequestedUrl = urlString;
        }
      }
      return isHandled;
    }

    /**
     * Records the URL before trying, so a later blank request can replay it even when no app
     * accepts it. It returns false after any failure, with a toast.
     */
    private boolean launchWithChooser(Uri url, String scheme) {
      lastRequestedUrl = url.toString();
      try {
        Intent i = BrowserLauncher.createIntent(url, scheme);
        startActivity(i);
        return true;
    } catch (Exception e2) {
        Toast.makeText(
          getApplicationContext(),
          R.string.no_app_found_to_open_url,
            Toast.LENGTH_SHORT).show();
    }
      return false;
    }

    /**
     * Opens the URI with the given action and records it before launching. An errorMessage of 0
     * means a failure shows no toast; the method still returns false.
     */
    private boolean launchActivityIntent(String action,
                                         Uri url,
                                         int errorMessage) {
      lastRequestedUrl = url.toString();
      try {
        Intent i = new Intent(action, url);
        startActivity(i);
        return true;
      } catch (Exception e2) {
        if (errorMessage != 0) {
          Toast.makeText(getApplicationContext(),
              errorMessage,
              Toast.LENGTH_SHORT).show();
        }
      }

      return false;
    }
  }
}
