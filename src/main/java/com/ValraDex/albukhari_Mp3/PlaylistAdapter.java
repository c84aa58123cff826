/*
 * Feeds a RecyclerView from a Playlist, one row per entry with a title and an optional status
 * line. Binding casts each entry to AudioItem and shows a placeholder string when the title is
 * empty. The status comes from getStatusText, which uses the player's state for the current track
 * and the cache state otherwise. The playlist and the cache source can be swapped at any time;
 * each swap redraws all rows. The view holder turns taps and long presses into adapter positions
 * for the two listeners.
 */
package com.ValraDex.albukhari_Mp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of the episode list: each track's title and its playback or cache state. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Receives the row's adapter position, not the item; the listener looks the item up itself.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /** The screen builds the menu, since it knows which actions the track allows right now. */
    public interface OnContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackClickListener trackClickListener;
    private final OnContextMenuListener contextMenuListener;
    /**
     * May be null, which gives an empty list and makes getItem return null.
     */
    private Playlist playlist;
    private AudioCacheApi cacheSource;

    public PlaylistAdapter(Context context, OnTrackClickListener trackClickListener,
                           OnContextMenuListener contextMenuListener, Playlist playlist, AudioCacheApi cacheSource) {
        this.context = context;
        this.trackClickListener = trackClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this the RecyclerView would keep the old row count and the old rows' text.
        notifyDataSetChanged();
    }

    /** Null while the cache service is unbound; rows then show only playback states. */
    public void setCacheSource(AudioCacheApi cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    /**
     * Returns Object, so onBindViewHolder casts it to AudioItem.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent lets the row's layout params apply, and false leaves adding the row
        // to the RecyclerView.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_list_row, parent, false);
        return new TrackViewHolder(row);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        String title = item != null ? item.title : null;
        holder.titleView.setText(TextUtils.isEmpty(title) ? context.getString(R.string.track_has_no_title) : title);
        // A missing item gets no status, so the status line is hidden for it.
        String status = item != null ? getStatusText(position, item) : null;
        holder.statusView.setText(status);
        // Holders are reused, so visibility is set both ways on each bind; GONE frees the space an
        // empty status would take.
        holder.statusView.setVisibility(TextUtils.isEmpty(status) ? View.GONE : View.VISIBLE);
    }

    /** The player's state wins for the current track while it is in use; else the cache's. */
    private String getStatusText(int position, AudioItem item) {
        // A null playbackState, or any state other than the three below, falls through to the
        // cache state; for example, a cached current track that is Paused shows the paused text,
        // not its cache state.
        if (playlist.isCurrent(position) && playlist.playbackState != null) {
            switch (playlist.playbackState) {
                case Preparing:
                    return context.getString(R.string.playback_state_preparing);
                case Playing:
                    return context.getString(R.string.playback_state_playing);
                case Paused:
                    return context.getString(R.string.playback_state_paused);
                default:
                    break;
            }
        }
        // Without a bound cache source or a uri there is no cache state to ask for.
        if (cacheSource != null && item.uri != null) {
            CacheItem.CacheState state = cacheSource.getState(item.uri);
            if (state != null)
                return state.getDescription(context);
        }
        return null;
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView statusView;

        TrackViewHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.row_title);
            statusView = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            // Also makes the row long-clickable: a long press opens the context menu.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Is NO_POSITION while the row is being removed or the data is changing, and then the
            // tap is dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && trackClickListener != null)
                trackClickListener.onTrackClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same guard as onClick, so no menu is built for a row that has no position.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null)
                contextMenuListener.populateContextMenu(menu, position);
        }
    }
}
