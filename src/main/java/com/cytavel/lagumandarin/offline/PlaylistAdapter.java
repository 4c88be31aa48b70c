/*
 * Feeds a RecyclerView with one row per track of a Playlist, which may be null until setPlaylist
 * supplies one; until then the list is empty. Binding asks the shared audio cache for each track's
 * state and joins it with the playing marker. Each RowHolder passes taps and long presses to the
 * screen's listeners by adapter position. On screens other than a PlaylistScreen, it then adds
 * player and cache items after the screen's own.
 */
package com.cytavel.lagumandarin.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytavel.lagumandarin.offline.CacheItem.CacheState;

/**
 * A screen's rows: one per track of its playlist, with the track's title, description, and
 * whether it is the current track or kept in the audio cache. A tap goes to the ItemClickListener;
 * a long press builds the row menu, where the screen adds its items and the adapter those of the
 * player and the cache (groups 11 to 19, the item id being the row), but on a PlaylistScreen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    /**
     * rowLayout is inflated for every row and must contain the views row_title, row_description
     * and row_state; playlist may be null.
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound because the new playlist may differ in length and order from
        // the old one.
        notifyDataSetChanged();
    }

    public void setPlaylistIfAny(Playlist playlist) {
        setPlaylist(playlist);
    }

    /** The track of the row, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is empty, so onBindViewHolder is never reached while playlist
        // is null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout's params apply.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder row, int position) {
        AudioItem item = getItem(position);
        row.title.setText(item.title);
        row.description.setText(item.description);
        // Example: the current row of a track whose cache state is DOWNLOADING shows the
        // row_playing text followed by ", downloading"; a row that is neither current nor cached
        // gets an empty text.
        String state = position == playlist.getCurrentIndex() ? context.getString(R.string.row_playing) : "";
        CacheState cacheState = cacheState(item);
        if (cacheState != CacheState.NONE) {
            state = state.isEmpty() ? cacheState.name().toLowerCase() : state + ", " + cacheState.name().toLowerCase();
        }
        row.state.setText(state);
        // An empty state hides the view entirely so the row takes no room for it.
        row.state.setVisibility(state.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static CacheState cacheState(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // A missing cache, or a uri for which isAvailable is false, counts as NONE, so getState is
        // only asked after isAvailable agrees.
        return cache != null && cache.isAvailable(item.uri) ? cache.getState(item.uri) : CacheState.NONE;
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            state = (TextView) view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION (-1) while the row is being removed or not yet
            // laid out; such taps are dropped.
            if (getAdapterPosition() >= 0) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            if (position < 0) {
                return;
            }
            // The screen adds its items before the adapter's. Every adapter item uses a group from
            // 11 to 19 as its action and the row position as its item id, so a selection handler
            // can recover both.
            menuListener.onCreateContextMenu(menu, position);
            AudioItem item = getItem(position);
            // A screen that only lists its playlist has no player nor cache to offer.
            if (item == null || menuListener instanceof PlaylistScreen) {
                return;
            }
            boolean downloadable = item.trackType == AudioItem.TrackType.REMOTE;
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            CacheState cacheState = cacheState(item);
            boolean cached = cache != null && cache.isCached(item.uri);
            // Example: a remote track with no cached copy and state NONE gets groups 11, 12, 14,
            // 15 and 18, plus 16 and 17 on the current row; once QUEUED or DOWNLOADING, it swaps
            // 11 and 12 for 13.
            if (downloadable && !cached && cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING) {
                menu.add(11, position, 0, R.string.download_and_play);
                menu.add(12, position, 0, R.string.download);
            }
            if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.cancel_download);
            }
            menu.add(14, position, 0, R.string.play);
            if (downloadable && !cached) {
                menu.add(15, position, 0, R.string.stream);
            }
            if (position == playlist.getCurrentIndex()) {
                menu.add(16, position, 0, R.string.pause);
                menu.add(17, position, 0, R.string.stop);
            }
            menu.add(18, position, 0, R.string.rewind);
            if (cached) {
                menu.add(19, position, 0, R.string.delete_download);
            }
        }
    }
}
