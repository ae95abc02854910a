package com.mivorio.dev128364.app130670;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/** Looks up a screen's place on the launcher, its title, and the intents that return to a screen. */
public class ActivityIntentFactory {

    /** The position of the activity's class in R.array.activity_000_classes, or -1. */
    public static int getActivityIndex(Activity activity) {
        return getActivityIndex(activity, activity.getClass().getName());
    }

    /** The position of className in R.array.activity_000_classes, or -1. */
    public static int getActivityIndex(Context context, String className) {
        return java.util.Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    /** The manifest label of the screen at that position, or the app's label for -1. */
    public static String getActivityTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context, classes[index]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }

    /** An intent that brings back the existing instance of that screen. */
    public static Intent createIntent(Context context, Class<?> cls) {
        return new Intent(context, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
}
