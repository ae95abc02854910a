package com.mivorio.dev128364.app130670;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens links outside the app or on its own screens. */
public class BrowserLauncher {

    /** The extra that names a page of a web screen's bundled pages, appended to file:///android_asset/<screen>. */
    public static final String NAVIGATION_PAGE = "com.mivorio.dev128364.app130670.NAVIGATION_PAGE";

    /** Opens the URL in the browser; throws ActivityNotFoundException when no app takes it. */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens an app link, mivorio://<Screen>[/page]: the launcher's screen of that simple class name,
     * with the path as its NAVIGATION_PAGE. False when there is no such screen or it can't start.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        String className = activity.getPackageName() + "." + uri.getHost();
        if (uri.getHost() == null || ActivityIntentFactory.getActivityIndex(activity, className) < 0) {
            return false;
        }
        Intent intent = new Intent().setComponent(new ComponentName(activity, className));
        String page = uri.getPath();
        if (page != null && !page.equals("") && !page.equals("/")) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The messaging intent for an sms: or smsto: link. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
