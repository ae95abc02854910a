/*
 * Shows a channel's items as swipeable article pages and chooses the options menu from the page
 * currently shown. The base RSSContentActivity loads the rows and hands the cursor to the
 * ContentPagerAdapter created here, which builds one RSSContentFragment per row.
 * getOptionsMenuResId reads that same cursor at the pager's current item, so it depends on
 * onCreate having set viewPager and pagerAdapter first.
 */
package com.mivorio.dev128364.app130670;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[]{};
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }

    @Override
    protected final int getOptionsMenuResId() {
        String link = "";
        Cursor cursor = pagerAdapter.getCursor();
        // The cursor is moved to the page currently shown; with no cursor, pager or row for that
        // page, link stays empty.
        if (cursor != null && viewPager != null
                && cursor.moveToPosition(viewPager.getCurrentItem())) {
            link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        }

        // The refresh variant is chosen only when links open in the app and the shown item has a
        // nonempty link; with openLinkInApp false, every page gets the no-refresh menu.
        if (!openLinkInApp || link.equals("")) {
            return R.menu.rss_content_options_menu_no_refresh;
        } else {
            return R.menu.rss_content_options_menu;
        }
    }

    @Override
    protected final ArticlePagerAdapter createPagerAdapter() {
        return new ContentPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected final ViewPager getPager() {
        return (WebViewPager) findViewById(R.id.pager);
    }

    public final class ContentPagerAdapter extends ArticlePagerAdapter {

        public ContentPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public final Fragment createFragment(Cursor c) {
            String title = c.getString(c.getColumnIndexOrThrow("title"));
            String link = c.getString(c.getColumnIndexOrThrow("link"));
            // getBodyText falls back from content to description to summary, so the body is never
            // null.
            String content = getBodyText(c);

            // Stays empty when pubdate is missing, empty or not parsed by DateParser, so the
            // fragment then gets no relative date.
            String relativeDate = "";
            String date = c.getString(c.getColumnIndexOrThrow("pubdate"));
            if (date != null && !date.equals("")) {
                Date parsedDate = DateParser.parse(date);
                Date now = new Date();
                if (parsedDate != null) {
                    relativeDate = DateParser.formatRelative(parsedDate, now);
                }
            }

            // openLinkInApp comes from the launching intent's OPEN_LINK_IN_APP extra and is passed
            // unchanged to each page.
            return RSSContentFragment.newInstance(title, link, content, relativeDate, openLinkInApp);
        }
    }
}
