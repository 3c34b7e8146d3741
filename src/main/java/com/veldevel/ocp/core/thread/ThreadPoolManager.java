package com.veldevel.ocp.core.thread;

import com.veldevel.ocp.core.thread.model.TaskExecutorConfig;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class ThreadPoolManager {

    /**
     * Returns an initialized executor whose threads are named after the config.
     */
    public ThreadPoolTaskExecutor newTaskExecutor(TaskExecutorConfig config) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix(config.getName() + "-");
        executor.setCorePoolSize(config.getCorePoolSize());
        executor.setMaxPoolSize(config.getMaxPoolSize());
        executor.setKeepAliveSeconds(config.getKeepAliveSeconds());
        executor.setQueueCapacity(config.getQueueCapacity());
        executor.initialize();
        return executor;
    }
}
