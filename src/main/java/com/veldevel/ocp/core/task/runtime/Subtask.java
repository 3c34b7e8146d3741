package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.Context;

/**
 * One step of a task. run returns the context for the next step; rollback undoes a finished run.
 */
public interface Subtask {

    String getName();

    /**
     * Seconds a run may take.
     */
    int getDefaultTimeout();

    Context run(Context ctx);

    default Context retry(Context ctx) {
        return run(ctx);
    }

    Context rollback(Context ctx);

    void cancel();

    default boolean prohibitRollback() {
        return false;
    }
}
