package com.mivorio.dev128364.app130670;

import android.util.Log;

/** Stand-in for the analytics service (not rebuilt): it logs each screen's title and type. */
public class Analytics {
    public static void trackScreen(String title, String type) {
        Log.d("Analytics", type + ": " + title);
    }
}
