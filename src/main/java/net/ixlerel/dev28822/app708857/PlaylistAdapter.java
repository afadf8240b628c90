/*
 * Shows a playlist's items as RecyclerView rows built from a row layout the caller supplies. Each
 * bind reads the item's title and description from the playlist, and reads its current index and
 * playback state to pick the row's marker. The ViewHolder wires each row's tap and long-press menu
 * back to the two listeners given to the constructor. After the playlist object is swapped,
 * setPlaylist must be called so every row is bound again.
 */
package net.ixlerel.dev28822.app708857;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The player screens' track list: one row per item of a playlist (title, description and, on the
 * current track, a playing or paused marker). A tap and a long press are handed to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position of a tapped row; the listener may be null, and then taps are
     * ignored.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu for the row at the given position during the long-press that creates
     * the menu.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null, which makes the list empty; it is replaced through setPlaylist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new list may differ in size, tracks and current track.
        notifyDataSetChanged();
    }

    /** The item at the position, or null without a playlist or for a position outside it. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The row's marker is taken from the playlist's current index and playback state, so a
        // change to either shows only once the row is bound again.
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A missing or empty description is hidden (GONE), so the row takes no space for it.
        holder.description.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);

        // Only the current row gets a state; every other row gets null and loses its marker.
        // Example: current index 2, state Preparing shows the play arrow on row 2 and hides it on
        // rows 0, 1 and 3.
        AudioService.PlaybackState state = playlist.getCurrentIndex() == position ? playlist.playbackState : null;
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    /**
     * Inner class, so the row callbacks can reach the adapter's listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final ImageView state;
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            // The row layout passed to the adapter must hold views with these three ids.
            state = (ImageView) row.findViewById(R.id.row_state);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // The position is read at tap time, not at bind time, so it reflects the row's
                // place after any moves since it was bound.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
