/*
 * Builds an article page from its argument bundle. newInstance stores the five values, and
 * onCreateView reads them back to pick one of two modes: loading the link as a live page, or
 * rendering the stored HTML body. The web view is kept in a field so the refresh item can reach
 * whatever was loaded.
 */
package com.mivorio.dev128364.app130670;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * One article page: title, date and the HTML body; with openLinkInApp and a link, the linked page
 * instead. Links tapped in a body open in the browser; the refresh item reloads the page.
 */
public class RSSContentFragment extends Fragment {
    private ExtendedWebView webView;

    public static RSSContentFragment newInstance(String title, String link, String content, String date, boolean openLinkInApp) {
        RSSContentFragment fragment = new RSSContentFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("date", date);
        args.putBoolean("openLinkInApp", openLinkInApp);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        // Bundle.getString with a default also returns "" when the stored link is null, so a
        // missing link never reaches loadUrl.
        final String link = args.getString("link", "");
        // For example, openLinkInApp true with link "" gives false, and the stored body is shown
        // instead.
        final boolean showLink = args.getBoolean("openLinkInApp") && link != null && !link.equals("");
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView date = (TextView) view.findViewById(R.id.date);
        title.setText(args.getString("title"));
        date.setText(args.getString("date"));
        // In link mode only the web page is visible, and title and date show only alongside the
        // stored body.
        title.setVisibility(showLink ? View.GONE : View.VISIBLE);
        date.setVisibility(showLink ? View.GONE : View.VISIBLE);
        webView = (ExtendedWebView) view.findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView follow links itself on a live page. Otherwise
                // every tap is handed to the browser, and true stops the WebView from loading it.
                if (showLink) {
                    return false;
                }
                try {
                    BrowserLauncher.openInBrowser(getActivity(), url);
                } catch (ActivityNotFoundException e) {
                    // nothing opens it; the page stays
                }
                // True is returned even when no activity took the URL, so the body page is never
                // replaced by a tapped link.
                return true;
            }
        });
        if (showLink) {
            // JavaScript is turned on only for the live page. Stored HTML runs with the WebView's
            // default settings.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(link);
        } else {
            // The link is the base URL, so relative addresses in the body resolve against the
            // article's own page.
            webView.loadDataWithBaseURL(link, args.getString("content"), "text/html", "utf-8", null);
        }
        // Without this call, onOptionsItemSelected never receives the refresh item.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // webView stays null until onCreateView has run. reload repeats the current page in either
        // mode.
        if (item.getItemId() == R.id.refresh && webView != null) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
