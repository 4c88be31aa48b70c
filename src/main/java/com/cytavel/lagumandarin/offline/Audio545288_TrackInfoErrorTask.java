package com.cytavel.lagumandarin.offline;

import android.widget.Toast;

/**
 * Shown when a track-info lookup fails: closes dialog 3 and shows a long toast saying the track
 * info could not be fetched.
 */
final class Audio545288_TrackInfoErrorTask implements Runnable {

    final Audio545288 audio;

    Audio545288_TrackInfoErrorTask(Audio545288 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
