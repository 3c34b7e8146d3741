package com.veldevel.ocp.ai.internal.helper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.stereotype.Component;

@Component
public class WorkflowRuntimeRegistry {

    private final ConcurrentMap<String, WorkflowRuntime> runtimes = new ConcurrentHashMap<>();

    public void register(String runtimeId, WorkflowRuntime runtime) {
        WorkflowRuntime previous = runtimes.putIfAbsent(runtimeId, runtime);
        if (previous != null) {
            throw new IllegalStateException("Duplicated workflow runtime id: " + runtimeId);
        }
    }

    public WorkflowRuntime get(String runtimeId) {
        return runtimeId == null ? null : runtimes.get(runtimeId);
    }

    public void release(String runtimeId) {
        if (runtimeId != null) {
            runtimes.remove(runtimeId);
        }
    }
}
