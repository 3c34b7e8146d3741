package com.veldevel.ocp.core.task.runtime;

import java.util.ArrayList;
import java.util.List;

public class TemplateBuilder {

    private final List<Subtask> subtasks = new ArrayList<>();

    private String name;

    public TemplateBuilder name(String name) {
        this.name = name;
        return this;
    }

    public TemplateBuilder addNode(Subtask subtask) {
        subtasks.add(subtask);
        return this;
    }

    public TemplateBuilder andThen(Subtask subtask) {
        return addNode(subtask);
    }

    public TaskTemplate build() {
        return new TaskTemplate(name, List.copyOf(subtasks));
    }
}
