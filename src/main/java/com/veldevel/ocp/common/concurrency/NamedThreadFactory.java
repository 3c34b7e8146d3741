/*
 * Thread factory that gives threads readable, numbered names.
 */
package com.veldevel.ocp.common.concurrency;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads prefix-1, prefix-2, ...; the threads are daemons.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String prefix;

    /**
     * Shared across calls, so numbering starts at 1 and stays distinct even when threads are
     * created concurrently.
     */
    private final AtomicInteger counter = new AtomicInteger(0);

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, prefix + "-" + counter.incrementAndGet());
        // Daemon threads do not keep the JVM running at exit.
        thread.setDaemon(true);
        return thread;
    }
}
