/*
 * Opens the web-page screens under Robolectric and checks how each one drives its WebView: what it
 * loads, how its WebViewClient routes links, errors and a dead renderer, and how back, refresh,
 * downloads and recreation behave. The helpers all read the view with id webView1 and its shadow,
 * so they only work once an activity's layout is in place. Nothing is fetched or rendered, so
 * tests call the client's callbacks directly and read the recorded URL. Tests that need a start to
 * fail call noAppsInstalled first, and that applies to every later start in the same test.
 */
package com.mivorio.dev128364.app130670;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The six web-page screens as the launcher opens them; the WebView is Robolectric's, so each test checks what it was asked to load. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * Each name is both the launcher entry that StartApp.tap looks for and the prefix of the
     * string resources name_activity_title and name_webview_content, so a new screen needs all
     * three.
     */
    private static final String[] SCREENS = {"Custompage65640", "Custompage929397", "Custompage929410", "Custompage929775", "Custompage930030", "Html158978"};

    /**
     * setup takes MainActivity through create, start and resume before the tap, and the activity
     * the tap opened is returned; the method is static and package-visible so other test classes
     * can reach screens the same way.
     */
    static Activity open(String screen) throws Exception {
        return StartApp.tap(Robolectric.buildActivity(MainActivity.class).setup().get(), screen);
    }

    /**
     * The cast assumes every screen's layout holds a WebView under this id; if the id is missing
     * the result is null and client and loaded then fail.
     */
    static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    /**
     * The client the screen installed, read from the shadow so a test can call onPageStarted,
     * onReceivedError or shouldOverrideUrlLoading by hand.
     */
    static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /**
     * The last URL the screen asked the WebView to load; it changes only through loadUrl-style
     * calls, not through the client callbacks.
     */
    static String loaded(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /**
     * After this, a startActivity whose intent no registered activity resolves throws
     * ActivityNotFoundException, which is how the screens' no-app fallbacks are reached.
     */
    private static void noAppsInstalled() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void eachScreenOpensWithItsTitleContentAndEmptyAdLayout() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen);
            // getIdentifier returns 0 when the resource is missing, and getString(0) then throws,
            // so a screen without its title or content string fails here.
            int title = activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName());
            int content = activity.getResources().getIdentifier(screen + "_webview_content", "string", activity.getPackageName());
            assertEquals(activity.getString(title), ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            assertEquals(activity.getString(content), loaded(activity));
            assertEquals(0, ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
        }
        Activity archive = open("Html158978");
        archive.getAssets().open(loaded(archive).substring("file:///android_asset/".length())).close();
    }

    @Test
    public void recreatedScreenRestoresItsHistoryInsteadOfReloading() throws Exception {
        // Built directly, not through the launcher, so the pushed history entry is the only page
        // in the view's history.
        ActivityController<Custompage930030> controller = Robolectric.buildActivity(Custompage930030.class).setup();
        shadowOf(webView(controller.get())).pushEntryToHistory("http://127.0.0.1:18080/web/Custompage929775.html");
        // recreate saves and restores the instance state; both the current URL and the last load
        // must be the pushed entry rather than the screen's content string.
        Activity recreated = controller.recreate().get();
        assertEquals("http://127.0.0.1:18080/web/Custompage929775.html", webView(recreated).getUrl());
        assertEquals("http://127.0.0.1:18080/web/Custompage929775.html", loaded(recreated));
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloadsTheCurrentPage() throws Exception {
        Activity activity = open("Custompage929410");
        // Runs the work the screen posted to the main looper before its toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // A page start expands the refresh item's action view and a page finish collapses it,
        // which is how loading progress shows.
        client(activity).onPageStarted(webView(activity), "http://127.0.0.1:18080/web/Custompage929397.html", null);
        assertTrue(refresh.isActionViewExpanded());
        client(activity).onPageFinished(webView(activity), "http://127.0.0.1:18080/web/Custompage929397.html");
        assertFalse(refresh.isActionViewExpanded());
        // Loading a different page first lets the final assertion tell that refresh reloaded the
        // URL reported by the page callbacks, not the last URL loaded.
        webView(activity).loadUrl("about:blank");
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertEquals("http://127.0.0.1:18080/web/Custompage929397.html", loaded(activity));
    }

    @Test
    public void backGoesBackInThePageHistory() throws Exception {
        Activity activity = open("Custompage929397");
        // With history to go back to, the back key must call goBack once and be reported as
        // handled.
        shadowOf(webView(activity)).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
    }

    @Test
    public void backAfterTheRendererDiedLeavesTheScreen() throws Exception {
        Activity activity = open("Html158978");
        WebView dead = webView(activity);
        shadowOf(dead).setCanGoBack(true);
        // Returning true reports the renderer crash as handled.
        assertTrue(client(activity).onRenderProcessGone(dead, null));
        // A full down and up pair goes through dispatchKeyEvent; after the renderer is gone the
        // screen finishes instead of calling goBack on the dead view, even though canGoBack is
        // still true.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(dead).getGoBackInvocations());
    }

    @Test
    public void linkRouterHandsEachSchemeToItsApp() throws Exception {
        Activity activity = open("Custompage65640");
        WebView view = webView(activity);
        WebViewClient client = client(activity);
        // A plain http page stays in the WebView, while tel, mailto and sms links are consumed and
        // each starts an activity carrying the link as its data.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://127.0.0.1:18080/web/Custompage929410.html"));
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:5550100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:hello@example.com"));
        assertEquals("mailto:hello@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "sms:5550100"));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:5550100", sms.getDataString());
        // An app link naming a screen that does not exist is still consumed, but only shows the
        // failed_to_open_url toast formatted with the link.
        assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://NoSuchScreen/x.html"));
        assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen/x.html"), ShadowToast.getTextOfLatestToast());

        // From here no start can resolve, so each scheme must fall back to its own toast; each row
        // pairs a link with the name of the string it should show.
        noAppsInstalled();
        String[][] toasts = {{"geo:40.7,-74.0", "no_app_found_to_open_map_location"}, {"market://details?id=x", "no_app_found_to_open_market_link"},
                {"vnd.youtube:abc", "no_app_found_to_open_url"}, {"tel:5550100", "dialer_not_available"}, {"mailto:a@b.c", "no_email_clients_configured"}};
        for (String[] link : toasts) {
            assertTrue(client.shouldOverrideUrlLoading(view, link[0]));
            int message = activity.getResources().getIdentifier(link[1], "string", activity.getPackageName());
            assertEquals(link[0], activity.getString(message), ShadowToast.getTextOfLatestToast());
        }
        // None of the failed starts is left queued.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void archiveKeepsLinksInTheWebViewAndSendsSmsToMessaging() throws Exception {
        Activity archive = open("Html158978");
        // The archive screen keeps an ftp link in its WebView and sends sms with ACTION_SENDTO,
        // unlike the ACTION_VIEW asserted for the other screen's sms.
        assertFalse(client(archive).shouldOverrideUrlLoading(webView(archive), "ftp://127.0.0.1/file.txt"));
        assertTrue(client(archive).shouldOverrideUrlLoading(webView(archive), "sms:5550100"));
        Intent sms = shadowOf(archive).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:5550100", sms.getDataString());

        // Another screen hands the same ftp link to an outside activity.
        Activity page = open("Custompage930030");
        assertTrue(client(page).shouldOverrideUrlLoading(webView(page), "ftp://127.0.0.1/file.txt"));
        assertEquals("ftp://127.0.0.1/file.txt", shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void downloadOpensAViewerElseTheBrowser() throws Exception {
        Activity activity = open("Custompage929775");
        String url = "http://127.0.0.1:18080/web/guide.pdf";
        // The arguments are url, user agent, content disposition, MIME type and length; while
        // starts are unchecked, the typed viewer intent starts first.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        assertEquals(url, viewer.getDataString());

        // With only a browser for http VIEW registered, the typed viewer intent cannot resolve and
        // the screen retries without a type, which the browser's filter matches.
        noAppsInstalled();
        ComponentName browser = new ComponentName("browser", "browser.Main");
        IntentFilter webLinks = new IntentFilter(Intent.ACTION_VIEW);
        webLinks.addCategory(Intent.CATEGORY_DEFAULT);
        webLinks.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, webLinks);
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNull(opened.getType());
        assertEquals(url, opened.getDataString());
    }

    @Test
    public void failedMainPageShowsTheDialogAndRetryReloadsIt() throws Exception {
        Activity activity = open("Custompage65640");
        String url = activity.getString(R.string.Custompage65640_webview_content);
        client(activity).onPageStarted(webView(activity), url, null);
        // An error for a sub-resource such as an image shows no dialog; only an error for the page
        // that was started does.
        client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://127.0.0.1:18080/web/logo.png");
        assertNull(ShadowDialog.getLatestDialog());
        // The main page's failure replaces it with about:blank and shows the retry dialog.
        client(activity).onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        assertEquals("about:blank", loaded(activity));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets any work queued by the click run before the reload is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, loaded(activity));
    }

    @Test
    public void appLinkOpensTheScreenOnItsBundledPage() throws Exception {
        Activity activity = open("Custompage65640");
        // The link's host names the target screen and its path becomes the NAVIGATION_PAGE extra,
        // here /page2.html.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "mivorio://Html158978/page2.html"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("/page2.html", intent.getStringExtra(BrowserLauncher.NAVIGATION_PAGE));
        // The same intent given to the target screen makes it load that page from its own asset
        // folder.
        Activity archive = Robolectric.buildActivity(Html158978.class, intent).setup().get();
        assertEquals("file:///android_asset/Html158978/page2.html", loaded(archive));
    }

    @Test
    public void pageThatClimbsOutOfItsFolderFallsBackToTheContent() throws Exception {
        // NAVIGATION_PAGE is resolved under the screen's own asset folder, so /news/today.html
        // loads from Custompage929775/news/today.html.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Custompage929775.class);
        Activity inside = Robolectric.buildActivity(Custompage929775.class, new Intent(intent).putExtra(BrowserLauncher.NAVIGATION_PAGE, "/news/today.html")).setup().get();
        assertEquals("file:///android_asset/Custompage929775/news/today.html", loaded(inside));
        // A page that climbs out of that folder with .. is not loaded; the screen falls back to
        // its content string.
        Activity outside = Robolectric.buildActivity(Custompage929775.class, new Intent(intent).putExtra(BrowserLauncher.NAVIGATION_PAGE, "/../Html158978/index.html")).setup().get();
        assertEquals(outside.getString(R.string.Custompage929775_webview_content), loaded(outside));
    }
}
