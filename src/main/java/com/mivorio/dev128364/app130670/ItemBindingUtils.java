package com.mivorio.dev128364.app130670;

import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.Date;

/** Fills a feed card from the cursor's current row. */
public abstract class ItemBindingUtils {

    public abstract void bind(ItemViewHolder holder, Cursor cursor, boolean showMedia);

    /** The column's text, or "" for a null or missing column. */
    protected static String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        String value = index < 0 ? null : cursor.getString(index);
        return value == null ? "" : value;
    }

    /** The HTML's plain text on one line. */
    @SuppressWarnings("deprecation")
    protected static String plain(String html) {
        return Html.fromHtml(html).toString().replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim();
    }

    /** The stored date relative to now, or "" when it does not parse. */
    protected static String relativeDate(String pubdate) {
        Date date = DateParser.parse(pubdate);
        return date == null ? "" : DateParser.formatRelative(date, new Date());
    }

    /** Loads the image at the URL into the view, or hides the view without one. */
    protected static void loadImage(ImageView view, String url) {
        if (url == null || url.equals("")) {
            Glide.clear(view);
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        Glide.with(view.getContext()).load(url).centerCrop().dontAnimate().placeholder(R.drawable.feed_image_placeholder).into(view);
    }
}
