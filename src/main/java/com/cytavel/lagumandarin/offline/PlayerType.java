/*
 * STREAM is the only value, so PLAYER_TYPE is always 0.
 */
package com.cytavel.lagumandarin.offline;

/** How the player gets a track; its ordinal goes with the player's intents as PLAYER_TYPE. */
public enum PlayerType {
    STREAM
}
