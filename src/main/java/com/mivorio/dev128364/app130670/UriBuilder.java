package com.mivorio.dev128364.app130670;

import android.net.Uri;

/** Builds the URIs that the web pages' links hand to other apps. */
public class UriBuilder {

    /** The URI for an intent. The key names the kind of link (5432 tel, sms, market; 5418 mailto, geo; 5383 video); the URI needs no change for any of them. */
    public static Uri build(Uri uri, int key) {
        return uri;
    }

    /** The dial URI of a phone number. */
    public static Uri build(String number, int key) {
        return Uri.fromParts("tel", number, null);
    }

    /** The URI another app opens for a link the WebView does not load. */
    public static Uri buildExternal(Uri uri) {
        return uri;
    }
}
