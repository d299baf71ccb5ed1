package com.DalraTra.MillionWallpapers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the track list: each shows a track's title, and the current track says whether it
 * is playing or paused.
 */
public class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.TrackHolder> {

    /**
     * position is the row's adapter position at tap time and can be RecyclerView.NO_POSITION (-1)
     * while the list is being updated.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    private Playlist playlist;

    public AudioTrackAdapter(Context context, OnTrackClickListener clickListener,
                             OnTrackContextMenuListener menuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * Every row is rebound, since the new playlist may differ in size, tracks and current index.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null without a playlist or for an invalid position. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // 0 means no status: other rows, and the current row when it is neither playing nor
        // paused.
        int status = 0;
        // playlist is not null here: binding happens only below getItemCount, which is 0 without a
        // playlist.
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playerState == AudioService.State.Playing) {
                status = R.string.track_playing;
            } else if (playlist.playerState == AudioService.State.Paused) {
                status = R.string.track_paused;
            }
        }
        // Holders are reused, so both branches set the visibility and a recycled row keeps no
        // earlier track's status.
        if (status != 0) {
            holder.status.setText(status);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_name);
            status = (TextView) itemView.findViewById(R.id.track_status);
            // The holder handles taps and long-press menus itself, so each reports its own current
            // position.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
