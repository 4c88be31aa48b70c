/*
 * Ties a playlist screen to its own playlist manager. The constructor passes the manager's action
 * prefix and class together with the screen's four track arrays, and the two hooks read and
 * replace that manager's current playlist.
 */
package com.cytavel.lagumandarin.offline;

/** A screen that lists its playlist from its manager. */
public class Audioplayer_1582778751_1a0c6072ec extends PlaylistScreen {

    public Audioplayer_1582778751_1a0c6072ec() {
        super(Audioplayer_1582778751_1a0c6072ec_PlaylistManager.getActionPrefix(), Audioplayer_1582778751_1a0c6072ec_PlaylistManager.class,
                R.array.Audioplayer_1582778751_1a0c6072ec_track_files, R.array.Audioplayer_1582778751_1a0c6072ec_track_titles,
                R.array.Audioplayer_1582778751_1a0c6072ec_track_descriptions, R.array.Audioplayer_1582778751_1a0c6072ec_track_types);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1582778751_1a0c6072ec_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1582778751_1a0c6072ec_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
