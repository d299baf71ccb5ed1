package com.DalraTra.MillionWallpapers;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that are unique within the process, so PendingIntents do not replace each other. */
public final class RequestCodes {
    /**
     * Shared by the whole process; the first code handed out is 1.
     */
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // Atomic, so concurrent callers never get the same code, until the int wraps past
        // Integer.MAX_VALUE to negative values.
        return last.incrementAndGet();
    }
}
