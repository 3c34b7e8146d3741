package com.veldevel.ocp.core.task.engine.manager;

import com.veldevel.ocp.common.concurrency.NamedThreadFactory;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.TaskTemplate;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Runs a task's subtasks in order in the background, once the submitter's transaction has
 * committed. When a subtask fails, the finished ones are rolled back in reverse order, except
 * those that prohibit rollback.
 */
@Slf4j
@Component
public class TaskInstanceManager {

    private final AtomicLong idGenerator = new AtomicLong(0);

    private final ExecutorService taskExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("task"));

    private final ExecutorService subtaskExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("subtask"));

    public TaskInstance submitManualTask(TaskTemplate template, Context context) {
        TaskInstance instance = new TaskInstance(idGenerator.incrementAndGet(), template.getName());
        Runnable start = () -> taskExecutor.execute(() -> execute(instance, template, context));
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    start.run();
                }
            });
        } else {
            start.run();
        }
        log.info("Submitted task {}:{}", instance.getId(), instance.getName());
        return instance;
    }

    private void execute(TaskInstance instance, TaskTemplate template, Context context) {
        instance.setStatus(TaskInstance.Status.RUNNING);
        Deque<Subtask> finished = new ArrayDeque<>();
        Context ctx = context;
        for (Subtask subtask : template.getSubtasks()) {
            try {
                log.info("Task {} runs subtask {}", instance.getId(), subtask.getName());
                ctx = runWithTimeout(subtask, ctx);
                finished.push(subtask);
            } catch (Exception ex) {
                log.warn("Task {} failed at subtask {}", instance.getId(), subtask.getName(), ex);
                instance.setFailedSubtask(subtask.getName());
                instance.setErrorMessage(ex.getMessage());
                rollback(finished, ctx);
                instance.setStatus(TaskInstance.Status.FAILED);
                return;
            }
        }
        instance.setStatus(TaskInstance.Status.SUCCESSFUL);
        log.info("Task {} finished", instance.getId());
    }

    private Context runWithTimeout(Subtask subtask, Context ctx) throws Exception {
        Future<Context> future = subtaskExecutor.submit(() -> subtask.run(ctx));
        try {
            return future.get(subtask.getDefaultTimeout(), TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            subtask.cancel();
            future.cancel(true);
            throw ex;
        } catch (java.util.concurrent.ExecutionException ex) {
            throw ex.getCause() instanceof Exception cause ? cause : ex;
        }
    }

    private void rollback(Deque<Subtask> finished, Context ctx) {
        for (Subtask subtask : finished) {
            if (subtask.prohibitRollback()) {
                log.info("Subtask {} prohibits rollback, skip it", subtask.getName());
                continue;
            }
            try {
                subtask.rollback(ctx);
                log.info("Rolled back subtask {}", subtask.getName());
            } catch (Exception ex) {
                log.warn("Rollback subtask {} failed", subtask.getName(), ex);
            }
        }
    }
}
