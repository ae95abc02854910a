/*
 * Fills a feed card from one items row: the first non-empty body column gives the snippet, and
 * when media is shown, a local file comes before a thumbnail, which comes before the media link.
 */
package com.mivorio.dev128364.app130670;

import android.database.Cursor;
import android.net.Uri;

import java.io.File;

/** Binds an RSS item: title, snippet of summary/description/content, relative date, image. */
public class DefaultItemBindingUtils extends ItemBindingUtils {

    @Override
    public void bind(ItemViewHolder holder, Cursor cursor, boolean showMedia) {
        holder.title.setText(plain(text(cursor, "title")));
        String body = text(cursor, "summary");
        // text() returns "" for both null and missing columns, so each equals check covers both
        // cases.
        if (body.equals("")) body = text(cursor, "description");
        if (body.equals("")) body = text(cursor, "content");
        holder.snippet.setText(plain(body));
        holder.date.setText(relativeDate(text(cursor, "pubdate")));
        String image = null;
        if (showMedia) {
            String file = text(cursor, "_data");
            image = !file.equals("") ? Uri.fromFile(new File(file)).toString()
                    : !text(cursor, "thumb").equals("") ? text(cursor, "thumb") : text(cursor, "media_link");
        }
        // When showMedia is false, image stays null, so the view is hidden.
        loadImage(holder.image, image);
    }
}
