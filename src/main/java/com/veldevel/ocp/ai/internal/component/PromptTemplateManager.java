/*
 * Holds prompt template text by type in a static map and refreshes it from the repository through
 * an updater task that is registered once at bean startup with a 60-second interval. Lookups read
 * only the map, so a type is found only after some refresh has loaded it.
 */
package com.veldevel.ocp.ai.internal.component;

import com.veldevel.ocp.common.scheduler.SchedulerName;
import com.veldevel.ocp.common.scheduler.UpdaterTask;
import com.veldevel.ocp.common.scheduler.UpdaterTaskScheduler;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.PromptTemplateEntity;
import com.veldevel.ocp.core.metadb.repo.aiassistant.repository.PromptTemplateRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@RequiredArgsConstructor
@Component
public class PromptTemplateManager {

    private final PromptTemplateRepository promptTemplateRepository;

    /**
     * A concurrent map, because the scheduler thread writes while request threads read.
     */
    private static final Map<String, String> PROMPT_TPL_MAP = new ConcurrentHashMap<>();

    @PostConstruct
    public void startRefreshSchedule() {
        UpdaterTaskScheduler updater = UpdaterTaskScheduler.getInstance();
        updater.addTask(SchedulerName.AI_PROMPT_TEMPLATE_REFRESH, new UpdaterTask(
                "refresh-ai-prompt-tpl", this::refreshPromptTemplate, 60L, 0L, TimeUnit.SECONDS));
    }

    public String getPromptTemplate(String type) {
        String promptTpl = PROMPT_TPL_MAP.get(type);
        // An unknown type, including any lookup before the first refresh, raises a not-found error
        // naming the entity class and the type.
        ExceptionUtils.require(promptTpl != null, ErrorCodes.COMMON_NOT_FOUND, PromptTemplateEntity.class, type);
        return promptTpl;
    }

    private void refreshPromptTemplate() {
        try {
            List<PromptTemplateEntity> promptTemplates = promptTemplateRepository.findAll();
            // Refresh only adds or overwrites entries, so rows removed from the table stay cached,
            // and for duplicate types the last row wins. A null type or template throws in the map
            // and stops this round partway.
            promptTemplates.forEach(tpl -> PROMPT_TPL_MAP.put(tpl.getType(), tpl.getPromptTemplate()));
        } catch (Exception ex) {
            log.warn("Failed to refresh ai prompt template", ex);
        }
    }

}
