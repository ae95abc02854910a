package com.mivorio.dev128364.app130670;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a Playlist. A row layout may hold any of: R.id.row_title, R.id.row_details
 * (artist, date, duration), R.id.row_playing (ImageView marking the current track and its state).
 * A tap calls ItemClickListener.onItemClick, a long press builds the row's context menu through
 * ContextMenuListener.onItemContextMenu; the activity's onContextItemSelected gets the choice.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    private CacheController cacheController;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        this(context, clickListener, menuListener, playlist, null, rowLayout);
    }

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, CacheController cacheController, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The screens hand over the audio cache, or null; the rows show no download progress. */
    public void setCacheProvider(CacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    /** The AudioItem at that position, or null. */
    public Object getItem(int position) {
        return playlist == null ? null : playlist.get(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.get(position);
        boolean current = playlist.isCurrent(position);
        if (holder.title != null) {
            holder.title.setText(item.title);
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.details != null) {
            StringBuilder details = new StringBuilder(item.artist == null ? "" : item.artist);
            append(details, item.date);
            if (item.duration > 0) {
                append(details, TimeFormat.formatSeconds(item.duration));
            }
            holder.details.setText(details);
            holder.details.setVisibility(details.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.playing != null) {
            AudioService.PlaybackState state = playlist.playbackState;
            boolean active = current && state != AudioService.PlaybackState.Stopped;
            holder.playing.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
            holder.playing.setImageResource(state == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
    }

    private static void append(StringBuilder text, String part) {
        if (part != null && part.length() > 0) {
            text.append(text.length() > 0 ? " · " : "").append(part);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView details;
        final ImageView playing;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            details = (TextView) row.findViewById(R.id.row_details);
            playing = (ImageView) row.findViewById(R.id.row_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (menuListener != null && position != RecyclerView.NO_POSITION) {
                menuListener.onItemContextMenu(menu, position);
            }
        }
    }
}
