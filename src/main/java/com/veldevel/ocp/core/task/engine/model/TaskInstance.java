package com.veldevel.ocp.core.task.engine.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TaskInstance {

    private final Long id;

    private final String name;

    private volatile Status status = Status.PENDING;

    /**
     * The subtask that failed, and why.
     */
    private volatile String failedSubtask;

    private volatile String errorMessage;

    public TaskInstance(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public enum Status {
        PENDING,
        RUNNING,
        SUCCESSFUL,
        FAILED
    }
}
