/*
 * Names the schedulers; UpdaterTaskScheduler gives each name its own executor thread.
 */
package com.veldevel.ocp.common.scheduler;

public enum SchedulerName {

    AI_PROMPT_TEMPLATE_REFRESH
}
