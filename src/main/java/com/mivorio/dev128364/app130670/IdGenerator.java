package com.mivorio.dev128364.app130670;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes for PendingIntents within this process. */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int nextId() {
        return NEXT.incrementAndGet();
    }
}
