package com.mivorio.dev128364.app130670;

import android.net.Uri;

/** Sorts the links a web page opens: the app's own links, links the WebView loads itself, and the texts shown for them. */
public class UriChecker {

    /** True for the app's own links, mivorio:. */
    public static boolean isAppUri(Uri uri) {
        return "mivorio".equalsIgnoreCase(uri.getScheme());
    }

    /** True for what the WebView loads in place: web pages, and the about:, file:, data: and javascript: URIs of a page. */
    public static boolean isWebViewUri(Uri uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        return scheme.equals("http") || scheme.equals("https") || scheme.equals("about")
                || scheme.equals("file") || scheme.equals("data") || scheme.equals("javascript");
    }

    /** The number of a tel: link. */
    public static String getPhoneNumber(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    /** The link as a reader would type it, with escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A display text as the toasts show it; it needs no change. */
    public static String formatForDisplay(String text) {
        return text;
    }
}
