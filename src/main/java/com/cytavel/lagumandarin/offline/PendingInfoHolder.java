package com.cytavel.lagumandarin.offline;

/**
 * Marks the service that holds the audio cache's pending state; the screens keep a reference of
 * this type while they are bound to it.
 */
public interface PendingInfoHolder {
}
