package com.veldevel.ocp.core.thread.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class TaskExecutorConfig {

    private String name;

    private Integer corePoolSize;

    private Integer maxPoolSize;

    private Integer keepAliveSeconds;

    private Integer queueCapacity;
}
