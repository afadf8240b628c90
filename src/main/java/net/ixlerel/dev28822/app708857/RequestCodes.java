package net.ixlerel.dev28822.app708857;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so two PendingIntents never
 * replace each other.
 */
public final class RequestCodes {
    /**
     * Atomic, so threads asking at once still get different codes; the first call gives 1, then 2,
     * 3 and so on.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private RequestCodes() { }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
