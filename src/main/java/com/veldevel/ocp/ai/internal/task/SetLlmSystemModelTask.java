/*
 * Subtask mirroring the embedding one for LLM models. LLM_SETTING_MODEL_ID names the model to flag
 * as system model (0 clears it), and LLM_SYSTEM_MODEL_ID names the model currently flagged. run
 * clears the old flag and then sets the new one, retry repeats run, and rollback restores the old
 * flag. A missing setting key makes all three do nothing.
 */
package com.veldevel.ocp.ai.internal.task;

import static com.veldevel.ocp.core.task.common.ContextKey.LLM_SETTING_MODEL_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.LLM_SYSTEM_MODEL_ID;

import com.veldevel.ocp.ai.dao.AiModelDaoManager;
import com.veldevel.ocp.core.constant.ai.SystemModelStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SetLlmSystemModelTask implements Subtask {
    @Override
    public String getName() {
        return "Set llm system model";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public Context run(Context ctx) {
        AiModelDaoManager aiModelDaoManager = BeanUtils.getBean(AiModelDaoManager.class);
        if (!ctx.contains(LLM_SETTING_MODEL_ID)) {
            log.info("No need modify llm system model, do nothing.");
            return ctx;
        }
        Long settingModelId = ctx.getLong(ContextKey.LLM_SETTING_MODEL_ID);
        // With id 0 the old LLM model is demoted and nothing is promoted in its place.
        if (settingModelId == 0L) {
            if (ctx.contains(LLM_SYSTEM_MODEL_ID)) {
                Long oldLlmModelId = ctx.getLong(LLM_SYSTEM_MODEL_ID);
                // Cancel the old system model
                aiModelDaoManager.updateSystemModelStatus(oldLlmModelId, SystemModelStatus.NON_SYSTEM_MODEL);
                log.info("Success cancel llm system model, update model={} to NON_SYSTEM_MODEL.", oldLlmModelId);
            }
            return ctx;
        }
        // The old model is demoted first; if the order were swapped, a setting id equal to the
        // current one would end up NON_SYSTEM_MODEL.
        if (ctx.contains(LLM_SYSTEM_MODEL_ID)) {
            Long oldLlmModelId = ctx.getLong(LLM_SYSTEM_MODEL_ID);
            // Cancel the old system model
            aiModelDaoManager.updateSystemModelStatus(oldLlmModelId, SystemModelStatus.NON_SYSTEM_MODEL);
            log.info("Success update llm model={} to NON_SYSTEM_MODEL.", oldLlmModelId);


        }
        aiModelDaoManager.updateSystemModelStatus(settingModelId, SystemModelStatus.SYSTEM_MODEL);
        log.info("Success update llm model={} to SYSTEM_MODEL.", settingModelId);
        return ctx;
    }

    @Override
    public Context retry(Context ctx) {
        // Rerunning works because every update sets an absolute status. For example, if the old
        // model was demoted but promotion failed, a retry demotes it again and then promotes the
        // new one.
        return run(ctx);
    }

    @Override
    public Context rollback(Context ctx) {
        if (!ctx.contains(LLM_SETTING_MODEL_ID)) {
            log.info("No need modify llm system model, do nothing when rollback.");
            return ctx;
        }
        AiModelDaoManager aiModelDaoManager = BeanUtils.getBean(AiModelDaoManager.class);
        Long settingModelId = ctx.getLong(ContextKey.LLM_SETTING_MODEL_ID);
        // Reverses run in the opposite order: the new model is demoted before the old one is
        // flagged again, so if both ids match it stays SYSTEM_MODEL.
        if (settingModelId != 0L) {
            aiModelDaoManager.updateSystemModelStatus(settingModelId, SystemModelStatus.NON_SYSTEM_MODEL);
            log.info("Success rollback llm model={} to NON_SYSTEM_MODEL.", settingModelId);
        }

        if (ctx.contains(LLM_SYSTEM_MODEL_ID)) {
            Long oldLlmModelId = ctx.getLong(LLM_SYSTEM_MODEL_ID);
            aiModelDaoManager.updateSystemModelStatus(oldLlmModelId, SystemModelStatus.SYSTEM_MODEL);
            log.info("Success rollback llm model={} to SYSTEM_MODEL.", oldLlmModelId);
        }
        return ctx;
    }


    @Override
    public void cancel() {

    }
}
