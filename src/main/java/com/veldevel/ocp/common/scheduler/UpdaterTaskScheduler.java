/*
 * A process-wide singleton that keeps one single-thread scheduled executor per name and at most
 * one live periodic task per name, cancelling the old task when a new one is added.
 */
package com.veldevel.ocp.common.scheduler;

import com.veldevel.ocp.common.concurrency.NamedThreadFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs each added task at its fixed period, one scheduler thread per scheduler name. Adding a
 * task under a name replaces the task scheduled under that name before.
 */
@Slf4j
public class UpdaterTaskScheduler {

    private static final UpdaterTaskScheduler INSTANCE = new UpdaterTaskScheduler();

    private final Map<SchedulerName, ScheduledExecutorService> executors = new ConcurrentHashMap<>();

    private final Map<SchedulerName, ScheduledFuture<?>> scheduledTasks = new ConcurrentHashMap<>();

    public static UpdaterTaskScheduler getInstance() {
        return INSTANCE;
    }

    public void addTask(SchedulerName schedulerName, UpdaterTask task) {
        // Each name's executor is created once here and no method of this class shuts it down; its
        // daemon thread ends with the JVM.
        ScheduledExecutorService executor = executors.computeIfAbsent(schedulerName,
                name -> Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(name.name())));
        // Catching inside the task matters: scheduleAtFixedRate stops all later runs once a run
        // throws.
        Runnable guarded = () -> {
            try {
                task.getRunnable().run();
            } catch (Exception ex) {
                log.warn("Updater task {} failed", task.getName(), ex);
            }
        };
        // The new task is scheduled before the old one is cancelled, so for a moment both are
        // scheduled; cancel(false) lets a run already in progress finish.
        ScheduledFuture<?> previous = scheduledTasks.put(schedulerName, executor.scheduleAtFixedRate(guarded,
                task.getInitialDelay(), task.getPeriod(), task.getTimeUnit()));
        if (previous != null) {
            previous.cancel(false);
        }
        log.info("Scheduled updater task {} every {} {}", task.getName(), task.getPeriod(), task.getTimeUnit());
    }
}
