package com.mivorio.dev128364.app130670;

import android.content.Context;

/**
 * Stand-in for the push SDK's foreground/background notice (outside code, not rebuilt): it only
 * keeps whether the app is in the foreground.
 */
public class AppVisibility {
    private static boolean foreground;

    public static void onForeground() {
        foreground = true;
    }

    public static void onBackground(Context context) {
        foreground = false;
    }

    public static boolean isForeground() {
        return foreground;
    }
}
