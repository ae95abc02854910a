package com.mivorio.dev128364.app130670;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens links outside the app or on its own screens. */
public class BrowserLauncher {

    /** Opens the URL in the browser; throws ActivityNotFoundException when no app takes it. */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
