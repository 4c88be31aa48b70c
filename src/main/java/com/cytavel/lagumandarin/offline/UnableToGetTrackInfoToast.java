/*
 * Closes dialog 3 and tells the user in a long toast that track info could not be fetched, without
 * changing any stored fields.
 */
package com.cytavel.lagumandarin.offline;

import android.widget.Toast;

final class UnableToGetTrackInfoToast implements Runnable {
    final Audio545291 activity;

    UnableToGetTrackInfoToast(Audio545291 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
