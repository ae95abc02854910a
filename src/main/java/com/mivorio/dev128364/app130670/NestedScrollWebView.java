package com.mivorio.dev128364.app130670;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The web view of the page and article layouts. */
public class NestedScrollWebView extends WebView {

    public NestedScrollWebView(Context context) {
        super(context);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
