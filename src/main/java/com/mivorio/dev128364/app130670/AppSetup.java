/*
 * Sets MivorioApplication's static foregroundListener to one that passes each foreground change to
 * MivorioApplication.dispatchForeground.
 */
package com.mivorio.dev128364.app130670;

import android.app.Application;

/** App-wide setup run once the application is created. */
public class AppSetup {

    public static void init(Application application) {
        MivorioApplication.foregroundListener = new MivorioApplication.ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean foreground) {
                MivorioApplication.dispatchForeground(foreground);
            }
        };
    }
}
