/*
 * Holds the views of one feed card and builds new cards whose image height follows a "W:H" ratio
 * and the width one card gets in its parent list. The constructor looks the five views up once, so
 * binding code reads the public fields. create inflates the row, then sizes the image before the
 * holder is returned.
 */
package com.mivorio.dev128364.app130670;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** A card of a feed list (layout feed_row): image, title, snippet, date and share button. */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    public final ImageView image;
    public final TextView title;
    public final TextView snippet;
    public final TextView date;
    public final View share;

    public ItemViewHolder(View row) {
        super(row);
        image = (ImageView) row.findViewById(R.id.image);
        title = (TextView) row.findViewById(R.id.title);
        snippet = (TextView) row.findViewById(R.id.snippet);
        date = (TextView) row.findViewById(R.id.date);
        share = row.findViewById(R.id.share);
    }

    /** A new card whose image keeps the "W:H" aspect ratio at the card's width in the list. */
    static ItemViewHolder create(ViewGroup parent, String aspectRatio) {
        // Inflating with attachToRoot false leaves it to the list to add the row itself.
        ItemViewHolder holder = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_row, parent, false));
        String[] ratio = aspectRatio.split(":");
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        RecyclerView.LayoutManager layout = parent instanceof RecyclerView ? ((RecyclerView) parent).getLayoutManager() : null;
        if (layout instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) layout;
            // In a grid, a card gets its share of the row: 1080 px wide with span size 1 of 3
            // spans gives 360. Only position 0's span size is read.
            width = width * grid.getSpanSizeLookup().getSpanSize(0) / grid.getSpanCount();
        }
        // Before the parent is laid out its width is 0, so the screen width is used instead.
        if (width <= 0) {
            width = parent.getResources().getDisplayMetrics().widthPixels;
        }
        // Height is width times H over W, truncated: "16:9" at 360 px gives 360 * 9 / 16 = 202.5,
        // so 202.
        holder.image.getLayoutParams().height = (int) (width * Float.parseFloat(ratio[1]) / Float.parseFloat(ratio[0]));
        return holder;
    }
}
