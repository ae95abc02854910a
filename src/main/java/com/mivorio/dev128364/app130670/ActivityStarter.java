package com.mivorio.dev128364.app130670;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity when run; handed to AdHelper.showInterstitial, which runs it after the ad. */
public class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
