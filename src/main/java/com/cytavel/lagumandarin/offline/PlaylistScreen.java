/*
 * Shows a screen's playlist in a RecyclerView and, for a screen with a manager service, drives
 * that service through a load-or-expand sequence. onCreate registers for the manager's three local
 * broadcasts and starts a LOAD of a per-screen file. A NOT_LOADED answer triggers an EXPAND of the
 * four track array resources, with saving afterwards. A LOADED or EXPANDED answer shows whatever
 * the subclass reports as the manager's playlist. A screen without a manager skips the services
 * and shows getManagerPlaylist at once; rows do nothing when tapped.
 */
package com.cytavel.lagumandarin.offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;

/**
 * The part shared by the screens that only show their playlist: the rows, filled from the screen's
 * own playlist manager as the four player screens ask theirs. It loads the saved copy, and when that
 * is not loaded it expands the screen's four track arrays and saves the result.
 */
public abstract class PlaylistScreen extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Prefix joined to each extra name sent to the manager, as in EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.cytavel.lagumandarin.offline.PlaylistManager.extra.";

    /** The manager's action and broadcast prefix, ending with a dot; its class, or null for a screen without one. */
    private final String managerPrefix;
    private final Class<? extends Service> manager;
    /** The files, titles, descriptions and track types arrays. */
    private final int[] trackArrays;
    protected RecyclerView recyclerView;
    /**
     * Package-private, and null until a non-null playlist has been shown.
     */
    Playlist playlist;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action's suffix is tested, since the filter admits nothing but this
            // manager's three actions; both PLAYLIST_LOADED and PLAYLIST_EXPANDED show the
            // manager's current playlist.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showPlaylist(getManagerPlaylist());
            }
        }
    };

    PlaylistScreen(String managerPrefix, Class<? extends Service> manager, int files, int titles, int descriptions, int types) {
        this.managerPrefix = managerPrefix;
        this.manager = manager;
        // The array keeps the order files, titles, descriptions, types, which buildPlaylist and
        // expandPlaylist index as 0 to 3.
        trackArrays = new int[] {files, titles, descriptions, types};
    }

    /** The playlist that the screen's manager last loaded or expanded. */
    abstract Playlist getManagerPlaylist();

    /** Hands the screen's manager the playlist that it expands. */
    abstract void setManagerPlaylist(Playlist playlist);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with no playlist, so the list is empty until showPlaylist receives
        // one; the screen serves as both listeners.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row));
        if (manager == null) {
            showPlaylist(getManagerPlaylist());
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The receiver is registered before LOAD is started, so an answer sent right after the
        // load cannot be missed.
        startService(new Intent(managerPrefix + "action.LOAD", null, this, manager).putExtra(EXTRA + "FILENAME", playlistFileName()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private String playlistFileName() {
        // One file per subclass: a screen class named Foo loads and saves Foo_playlist.json.
        return getClass().getSimpleName() + "_playlist.json";
    }

    /** An empty playlist of this screen, which the manager fills from the track arrays. */
    private Playlist.PlaylistExpander newPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = getClass().getSimpleName() + "/playlist";
        return expander;
    }

    /** The playlist built here from the screen's track arrays, as a manager expands them. */
    Playlist buildPlaylist() {
        // Returns the built playlist directly, without the manager service or a saved file.
        return newPlaylist().addTracks(this, trackArrays[0], trackArrays[1], trackArrays[2], trackArrays[3]).build();
    }

    private void expandPlaylist() {
        // The manager is first given an empty playlist with this screen's name, then told to fill
        // it from the four arrays and save it under playlistFileName, so the next LOAD of this
        // screen can find it.
        setManagerPlaylist(newPlaylist().build());
        startService(new Intent(managerPrefix + "action.EXPAND", null, this, manager)
                .putExtra(EXTRA + "FILES_RES_ID", trackArrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", trackArrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrays[3])
                .putExtra(EXTRA + "FILENAME", playlistFileName())
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(Playlist loaded) {
        // A null playlist is ignored, leaving whatever rows were already shown.
        if (loaded != null) {
            playlist = loaded;
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(loaded);
        }
    }

    /** A row only shows its track. */
    @Override
    public void onItemClick(int position) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
    }
}
