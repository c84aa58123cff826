package com.ValraDex.albukhari_Mp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives distinct ids within the process, e.g. request codes that keep pending intents apart.
 */
public final class IdGenerator {

    /**
     * The first id handed out is 1001.
     */
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
