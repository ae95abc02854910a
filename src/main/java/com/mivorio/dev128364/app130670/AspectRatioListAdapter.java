/*
 * Binds each cursor row to a card built by ItemViewHolder.create at the given aspect ratio, and
 * the activity's item binding utilities fill it in. Click and share handlers are attached once per
 * holder. Each looks up the holder's adapter position at tap time, so it stays correct after rows
 * move. The cursor is moved to that row before the listener receives it.
 */
package com.mivorio.dev128364.app130670;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

/** The RSS list: one card per item, its image at the given aspect ratio; taps and share go to the listeners. */
public class AspectRatioListAdapter extends CursorRecyclerAdapter<ItemViewHolder> {

    public interface ItemClickListener {
        void onItemClick(Cursor data, int position);
    }

    public interface ItemShareListener {
        void onItemShare(Cursor data, int position);
    }

    private final MivorioRecyclerActivity activity;
    private final ItemClickListener clickListener;
    private final ItemShareListener shareListener;
    private final boolean showMedia;
    private final String aspectRatio;

    public AspectRatioListAdapter(MivorioRecyclerActivity activity, ItemClickListener clickListener,
                                  ItemShareListener shareListener, boolean showMedia, String aspectRatio) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        this.showMedia = showMedia;
        this.aspectRatio = aspectRatio;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemViewHolder holder = ItemViewHolder.create(parent, aspectRatio);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During a change this can be NO_POSITION (-1); moveToPosition(-1) returns false,
                // so that tap is dropped.
                int position = holder.getAdapterPosition();
                if (getCursor() != null && getCursor().moveToPosition(position)) {
                    clickListener.onItemClick(getCursor(), position);
                }
            }
        });
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same position check as the card click, so a share on a vanished row is ignored.
                int position = holder.getAdapterPosition();
                if (getCursor() != null && getCursor().moveToPosition(position)) {
                    shareListener.onItemShare(getCursor(), position);
                }
            }
        });
        return holder;
    }

    @Override
    protected void onBindViewHolder(ItemViewHolder holder, Cursor cursor) {
        // showMedia is passed unchanged for every row.
        activity.getItemBindingUtils().bind(holder, cursor, showMedia);
    }
}
