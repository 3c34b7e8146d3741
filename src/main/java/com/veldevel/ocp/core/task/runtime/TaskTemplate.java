package com.veldevel.ocp.core.task.runtime;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A named list of subtasks, run in order.
 */
@Getter
@AllArgsConstructor
public class TaskTemplate {

    private final String name;

    private final List<Subtask> subtasks;
}
