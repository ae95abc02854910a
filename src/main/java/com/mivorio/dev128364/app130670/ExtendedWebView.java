/*
 * A nested-scrolling web view that can tell whether its content can still scroll horizontally in a
 * given direction, working from the scroll offset, range and extent.
 */
package com.mivorio.dev128364.app130670;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {
    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final boolean canScrollHorizontallyInDirection(int direction) {
        int scrollX = computeHorizontalScrollOffset();
        int scrollRange = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        // Content no wider than the view has range 0 and cannot scroll either way.
        if (scrollRange == 0) {
            return false;
        }
        if (direction < 0) {
            return scrollX > 0;
        } else {
            // With range 300, offset 299 already counts as the right edge, since 299 < 299 is
            // false; zero and positive directions check right, negative ones check left.
            return scrollX < scrollRange - 1;
        }
    }
}
