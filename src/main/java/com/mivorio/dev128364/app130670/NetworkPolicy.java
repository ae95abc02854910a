package com.mivorio.dev128364.app130670;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Whether the audio cache can be used: isStorageAvailable when its directory is writable,
 * isDownloadAllowed when a network is connected. Both read MivorioApplication.getAppContext().
 */
public class NetworkPolicy {

    public static boolean isStorageAvailable() {
        File dir = AudioCacheMap.cacheDirectory(MivorioApplication.getAppContext());
        return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    public static boolean isDownloadAllowed() {
        Context context = MivorioApplication.getAppContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
