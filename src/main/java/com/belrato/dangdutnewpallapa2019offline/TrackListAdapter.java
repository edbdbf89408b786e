/*
 * The adapter reads the current Playlist for every count, item and binding, so a setPlaylist swap
 * or a change to the playlist's playbackState shows after the next rebind. Click and context-menu
 * listeners are attached once per created row. When they fire they look up the row's current
 * position and pass it to the screen's TrackSelectionListener, or use it to build the menu. The
 * screen supplies the row layout, which may leave out any of the three views; binding then skips
 * the missing ones.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows the track's title and description, and the current track shows
 * whether it plays or is paused. A tap selects the track; a long press opens the row's context
 * menu, which the screen fills first and the adapter completes with the playback items (groups
 * 14, 16, 17, 18) and, for a downloadable track, the download items (groups 11, 12, 13, 19). The
 * item id of each is the row's index.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * Receives the adapter position of a tapped row.
     */
    public interface TrackSelectionListener {
        void onTrackSelected(int index);
    }

    /**
     * Called with the menu and the row index each time a row's context menu opens.
     */
    public interface TrackActionListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    private final TrackSelectionListener selectionListener;
    private final Context context;
    private final TrackActionListener actionListener;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; null is allowed and gives an empty list.
     */
    private Playlist playlist;

    public TrackListAdapter(TrackSelectionListener selectionListener, Context context,
            TrackActionListener actionListener, Playlist playlist, int rowLayoutRes) {
        this.selectionListener = selectionListener;
        this.context = context;
        this.actionListener = actionListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Shows another playlist (or none).
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every visible row and recounts the items, since the whole list may differ.
        notifyDataSetChanged();
    }

    /**
     * The track of a row; null when there is no playlist or no such row.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the layout's params resolve against it.
        View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        final TrackViewHolder holder = new TrackViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time and not captured at creation, because a
                // recycled holder shows different rows. NO_POSITION means the row is being removed
                // or the data changed before layout, and the tap is then dropped.
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION && selectionListener != null) {
                    selectionListener.onTrackSelected(index);
                }
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Uses the same lookup as the click; a row without a position gets no menu items,
                // and the screen's listener is not called.
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION) {
                    addTrackMenu(menu, index);
                }
            }
        });
        return holder;
    }

    private void addTrackMenu(ContextMenu menu, int index) {
        if (actionListener != null) {
            // Called first, and every item uses Menu.NONE as its order, so the screen's items
            // appear before the adapter's.
            actionListener.onCreateTrackMenu(menu, index);
        }
        AudioItem item = getItem(index);
        // A row past the end of the playlist keeps only what the screen added.
        if (item == null) {
            return;
        }
        // Each item's id is the row index, so a handler for the selected item gets the row from
        // getItemId() and the action from getGroupId().
        menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
        menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
        menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
        menu.add(18, index, Menu.NONE, R.string.audio_context_menu_restart);
        // A downloadable row gets eight adapter items; any other row gets four.
        if (item.isDownloadable()) {
            menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
            menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;
        if (holder.titleView != null) {
            // A missing or empty title shows the track_has_no_title text instead.
            holder.titleView.setText(title != null && title.length() > 0 ? title : context.getString(R.string.track_has_no_title));
        }
        if (holder.descriptionView != null) {
            holder.descriptionView.setText(description);
            // GONE rather than INVISIBLE lets the row give up the description's space when the
            // track has none.
            holder.descriptionView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.statusView != null) {
            // Only the current row gets the playlist's state. Every other row gets null, which
            // falls to the branch that hides the icon.
            AudioService.PlaybackState state = playlist != null && playlist.isCurrentIndex(position) ? playlist.playbackState : null;
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                holder.statusView.setImageResource(android.R.drawable.ic_media_play);
                holder.statusView.setVisibility(View.VISIBLE);
            } else if (state == AudioService.PlaybackState.Paused) {
                holder.statusView.setImageResource(android.R.drawable.ic_media_pause);
                holder.statusView.setVisibility(View.VISIBLE);
            } else {
                holder.statusView.setImageDrawable(null);
                // INVISIBLE keeps the icon's space, so the row's layout does not shift when the
                // icon comes and goes.
                holder.statusView.setVisibility(View.INVISIBLE);
            }
        }
    }

    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final ImageView statusView;

        TrackViewHolder(View row) {
            super(row);
            // findViewById returns null when the row layout lacks that id, which is why
            // onBindViewHolder checks each view.
            titleView = (TextView) row.findViewById(R.id.track_row_title);
            descriptionView = (TextView) row.findViewById(R.id.track_row_description);
            statusView = (ImageView) row.findViewById(R.id.track_row_status);
        }
    }
}
