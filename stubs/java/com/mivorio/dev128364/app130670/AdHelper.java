package com.mivorio.dev128364.app130670;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (ads are not rebuilt): loads no ad and leaves the ad layout empty;
 * an interstitial before a screen change just starts the screen.
 */
public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout, AdConfig.AdMode mode, boolean suppressAdMob) {
    }

    public static void showInterstitial(Activity activity, Runnable then) {
        then.run();
    }

    public static void onActivityRestart() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
