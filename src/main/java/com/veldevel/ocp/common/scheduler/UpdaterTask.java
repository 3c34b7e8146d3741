/*
 * Describes a periodic job: its name, action, period, first delay and the unit for both.
 */
package com.veldevel.ocp.common.scheduler;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class UpdaterTask {

    private final String name;

    private final Runnable runnable;

    /**
     * Boxed; a null period or delay fails when unboxed for scheduling.
     */
    private final Long period;

    private final Long initialDelay;

    private final TimeUnit timeUnit;
}
