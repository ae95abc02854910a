package com.mivorio.dev128364.app130670;

import android.content.Context;
import android.support.multidex.MultiDex;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part of MultiDex.install under Robolectric: the JVM loads every class itself, and the
 * real install fails there because the VM is not ART.
 */
@Implements(MultiDex.class)
public class NoMultiDex {
    @Implementation
    protected static void install(Context context) {
    }
}
