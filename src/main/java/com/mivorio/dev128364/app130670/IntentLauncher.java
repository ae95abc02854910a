package com.mivorio.dev128364.app130670;

import android.app.Activity;
import android.content.Intent;

/** Starts a screen of the app, after an interstitial where the ad service shows one. */
public class IntentLauncher {

    /** Throws ActivityNotFoundException when nothing takes the intent. */
    public static void launch(final Activity activity, final Intent intent) {
        AdHelper.showInterstitial(activity, new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }
}
