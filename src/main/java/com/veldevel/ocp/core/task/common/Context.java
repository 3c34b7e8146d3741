package com.veldevel.ocp.core.task.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.ToString;

/**
 * Values handed from the submitter of a task to its subtasks, and from one subtask to the next.
 */
@ToString
public class Context {

    private final Map<ContextKey, Object> values = new ConcurrentHashMap<>();

    public void put(ContextKey key, Object value) {
        values.put(key, value);
    }

    public boolean contains(ContextKey key) {
        return values.containsKey(key);
    }

    public Long getLong(ContextKey key) {
        Object value = values.get(key);
        return value == null ? null : ((Number) value).longValue();
    }
}
