/*
 * Ordered by phase: UNKNOWN before any step, then the loading, expanding and saving steps with
 * their outcomes.
 */
package com.cytavel.lagumandarin.offline;

/**
 * The last step of a playlist manager. Stored by name in the manager's preferences and sent in its
 * broadcasts, so the names are never changed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
