/*
 * Installs multidex before startup, keeps the application's Resources and Context in static
 * fields, and counts started activities to tell a listener when the app enters or leaves the
 * foreground. The static getters return null until onCreate has assigned them. dispatchForeground
 * routes a foreground flag to AppVisibility, while the lifecycle callbacks notify
 * foregroundListener directly.
 */
package com.mivorio.dev128364.app130670;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

public class MivorioApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;

    public interface ForegroundListener {
        void onForegroundChanged(boolean foreground);
    }

    /**
     * Set from outside, and when it is null no foreground changes are reported.
     */
    public static ForegroundListener foregroundListener;
    /**
     * Counts activities started but not yet stopped, so the steps 0→1 and 1→0 mark foreground
     * changes. Switching activities starts the new one before the old one stops, so the count goes
     * 1→2→1 and nothing is reported.
     */
    public int activeActivityCount = 0;


    public static Resources getAppResources() {
        return resources;
    }

    static void dispatchForeground(boolean foreground)
    {
        if (foreground)
        {
            AppVisibility.onForeground();
        }
        else
        {
            AppVisibility.onBackground(appContext);
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so that classes from the secondary dex files can load before
        // onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Counts started activities to detect when the app enters or leaves the foreground
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivityResumed(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityStarted(Activity activity) {
                activeActivityCount++;
                if (activeActivityCount == 1 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(true);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activeActivityCount--;
                if (activeActivityCount == 0 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(false);
                }
            }
        });

        // Assigned before StartupTasks.run and AppSetup.init, so code they reach can already use
        // getAppResources and getAppContext.
        resources = getResources();
        appContext = getApplicationContext();
        StartupTasks.run();

        AppSetup.init(this);
    }
}
