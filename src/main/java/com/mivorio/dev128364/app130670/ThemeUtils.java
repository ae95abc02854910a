package com.mivorio.dev128364.app130670;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours of a theme referenced by a theme attribute (e.g. R.attr.toolbar_theme). */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the attribute holds in the context's theme, or 0. */
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrapContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's android:textColorPrimary. */
    public static int getPrimaryTextColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, 0xDE000000);
        } finally {
            a.recycle();
        }
    }

    /** The theme's colorAccent, or the fallback. */
    public static int getAccentColor(Context themed, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.colorAccent});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
