package com.veldevel.ocp.common.lang.pattern;

import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs an action again after a failure, waiting intervalSeconds between tries, until it succeeds
 * or maxTimes tries are used; then the last failure is thrown.
 */
@Slf4j
public class Retry {

    /**
     * A try fails when the supplier throws, or when successCondition is given and rejects the value.
     */
    public static <T> T executeUntilSuccessWithLimit(Supplier<T> supplier, Predicate<T> successCondition,
            int intervalSeconds, int maxTimes) {
        RuntimeException lastFailure = null;
        for (int time = 1; time <= maxTimes; time++) {
            try {
                T result = supplier.get();
                if (successCondition == null || successCondition.test(result)) {
                    return result;
                }
                lastFailure = new IllegalStateException("Result not accepted: " + result);
            } catch (RuntimeException ex) {
                lastFailure = ex;
            }
            log.warn("Try {}/{} failed: {}", time, maxTimes, lastFailure.getMessage());
            if (time < maxTimes) {
                sleep(intervalSeconds);
            }
        }
        throw lastFailure != null ? lastFailure : new IllegalArgumentException("maxTimes must be at least 1");
    }

    public static void executeUntilSuccessWithLimit(Runnable runnable, int intervalSeconds, int maxTimes) {
        executeUntilSuccessWithLimit(() -> {
            runnable.run();
            return Boolean.TRUE;
        }, null, intervalSeconds, maxTimes);
    }

    private static void sleep(int seconds) {
        try {
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting to retry", ex);
        }
    }
}
