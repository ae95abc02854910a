package com.mivorio.dev128364.app130670;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager that lets horizontally scrollable ExtendedWebView pages keep a swipe before the
 * pager turns the page.
 */
public class WebViewPager extends ViewPager
{
    /**
     * Constructor for a WebViewPager
     * @param context The context
     * @param attrs The attribute set
     */
    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Overridden to decide whether ViewPager should control scrolling, or
     * WebViews within the ViewPager.  Allows WebViews inside the
     * ViewPager to scroll if it makes sense to do so.
     */
    @Override
    public final boolean canScroll(View v,
        boolean checkV, int dx, int x, int y)
    {
        // dx is the swipe delta, and the content scrolls the opposite way, hence -dx. If the web
        // view can scroll that way, the pager does not take the gesture. All other views keep the
        // default ViewPager rule.
        if (v instanceof ExtendedWebView) {
            final ExtendedWebView webView = (ExtendedWebView) v;
            // Allow scrolling in the direction from which the swipe gesture
            // originated, if the WebView can scroll in that direction
            return webView.canScrollHorizontallyInDirection(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
