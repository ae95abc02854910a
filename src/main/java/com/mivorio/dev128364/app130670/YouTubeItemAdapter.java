/*
 * Shows the cursor's video rows as cards and opens a tapped video's watch URL through an
 * ACTION_VIEW intent; binding is handed to the activity's ItemBindingUtils with media shown.
 */
package com.mivorio.dev128364.app130670;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/** The video list: one card per video; a tap opens the video's watch page in an app that plays it. */
public class YouTubeItemAdapter extends CursorRecyclerAdapter<ItemViewHolder> {
    private final MivorioRecyclerActivity activity;
    private final String aspectRatio;

    public YouTubeItemAdapter(MivorioRecyclerActivity activity, String aspectRatio) {
        this.activity = activity;
        this.aspectRatio = aspectRatio;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemViewHolder holder = ItemViewHolder.create(parent, aspectRatio);
        // The listener is set once per holder and looks up the row at click time, so a recycled
        // holder opens the video it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cursor cursor = getCursor();
                // A holder with no adapter position gives -1, which moveToPosition rejects, so
                // such a click does nothing.
                if (cursor != null && cursor.moveToPosition(holder.getAdapterPosition())) {
                    String videoId = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
                    } catch (ActivityNotFoundException e) {
                        // When no installed app handles the URL, a short toast is shown instead of
                        // a crash.
                        Toast.makeText(activity, R.string.youtube_no_app_to_play, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        return holder;
    }

    @Override
    protected void onBindViewHolder(ItemViewHolder holder, Cursor cursor) {
        activity.getItemBindingUtils().bind(holder, cursor, true);
    }
}
