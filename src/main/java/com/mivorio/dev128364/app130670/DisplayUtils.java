/*
 * Converts dp to pixels by the screen density, rounded; for example, 8 dp at density 1.5 gives 12
 * px.
 */
package com.mivorio.dev128364.app130670;

import android.content.Context;

/** Screen unit conversions. */
public class DisplayUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
