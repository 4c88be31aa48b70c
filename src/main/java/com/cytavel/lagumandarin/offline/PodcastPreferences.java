/*
 * Reads player_type from the default shared preferences as a PlayerType name, STREAM when unset;
 * Enum.valueOf throws on an unknown name.
 */
package com.cytavel.lagumandarin.offline;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
    }
}
