/*
 * Fills a video card from the cursor's title, description, pubdate and thumb columns and hides the
 * share button.
 */
package com.mivorio.dev128364.app130670;

import android.database.Cursor;
import android.view.View;

/** Binds a video: title, description, relative date and thumbnail (YouTube's default still without one). */
public class YouTubeItemBindingUtils extends ItemBindingUtils {

    @Override
    public void bind(ItemViewHolder holder, Cursor cursor, boolean showMedia) {
        holder.title.setText(text(cursor, "title"));
        holder.snippet.setText(text(cursor, "description"));
        holder.date.setText(relativeDate(text(cursor, "pubdate")));
        holder.share.setVisibility(View.GONE);
        String thumb = text(cursor, "thumb");
        // An empty thumb column falls back to the hqdefault image built from video_id.
        loadImage(holder.image, !thumb.equals("") ? thumb : "https://i.ytimg.com/vi/" + text(cursor, "video_id") + "/hqdefault.jpg");
    }
}
