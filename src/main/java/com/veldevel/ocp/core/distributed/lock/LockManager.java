package com.veldevel.ocp.core.distributed.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Runs one action at a time per key within this process. The lock is released when the action
 * ends, so the lease only bounds how long a holder is expected to keep it.
 */
@Slf4j
@Component
public class LockManager {

    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    public void executeWhileLocked(String key, long waitSeconds, long leaseSeconds, Runnable action) {
        ReentrantLock lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
        boolean locked;
        try {
            locked = lock.tryLock(waitSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for lock " + key, ex);
        }
        if (!locked) {
            throw new IllegalStateException("Lock " + key + " is held, waited " + waitSeconds + " seconds");
        }
        log.debug("Acquired lock {}, lease {} seconds", key, leaseSeconds);
        try {
            action.run();
        } finally {
            lock.unlock();
        }
    }
}
