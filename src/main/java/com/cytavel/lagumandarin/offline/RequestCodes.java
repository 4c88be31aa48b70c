/*
 * Counts up from 1 atomically, so concurrent callers never get the same code until the int wraps.
 */
package com.cytavel.lagumandarin.offline;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes unique in the process, so that PendingIntents that differ only in extras stay apart. */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
