/*
 * Subtask that moves the system-model flag between embedding models using two context keys.
 * EMBEDDING_SETTING_MODEL_ID names the model to promote (0 to unset), and
 * EMBEDDING_SYSTEM_MODEL_ID names the model currently flagged. run demotes the current model and
 * promotes the new one, retry just reruns run, and rollback reverses both. With no setting key,
 * every step does nothing.
 */
package com.veldevel.ocp.ai.internal.task;

import static com.veldevel.ocp.core.task.common.ContextKey.EMBEDDING_SETTING_MODEL_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.EMBEDDING_SYSTEM_MODEL_ID;

import com.veldevel.ocp.ai.dao.AiModelDaoManager;
import com.veldevel.ocp.core.constant.ai.SystemModelStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SetEmbeddingSystemModelTask implements Subtask {
    @Override
    public String getName() {
        return "Set embedding system model";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public Context run(Context ctx) {
        AiModelDaoManager aiModelDaoManager = BeanUtils.getBean(AiModelDaoManager.class);
        if (!ctx.contains(EMBEDDING_SETTING_MODEL_ID)) {
            log.info("No need modify embedding system model, do nothing.");
            return ctx;
        }
        Long settingModelId = ctx.getLong(ContextKey.EMBEDDING_SETTING_MODEL_ID);
        // Id 0 only demotes the current model, leaving no embedding system model.
        if (settingModelId == 0L) {
            if (ctx.contains(EMBEDDING_SYSTEM_MODEL_ID)) {
                Long oldEmbeddingModelId = ctx.getLong(EMBEDDING_SYSTEM_MODEL_ID);
                // Cancel the old system model
                aiModelDaoManager.updateSystemModelStatus(oldEmbeddingModelId, SystemModelStatus.NON_SYSTEM_MODEL);
                log.info("Success cancel embedding system model, update model={} to NON_SYSTEM_MODEL.",
                        oldEmbeddingModelId);
            }
            return ctx;
        }
        // Demotion comes before promotion, so when both keys name the same model it ends as
        // SYSTEM_MODEL rather than NON_SYSTEM_MODEL.
        if (ctx.contains(EMBEDDING_SYSTEM_MODEL_ID)) {
            Long oldEmbeddingModelId = ctx.getLong(EMBEDDING_SYSTEM_MODEL_ID);
            // Cancel the old system model
            aiModelDaoManager.updateSystemModelStatus(oldEmbeddingModelId, SystemModelStatus.NON_SYSTEM_MODEL);
            log.info("Success update embedding model={} to NON_SYSTEM_MODEL.", oldEmbeddingModelId);


        }

        aiModelDaoManager.updateSystemModelStatus(settingModelId, SystemModelStatus.SYSTEM_MODEL);
        log.info("Success update embedding model={} to SYSTEM_MODEL.", settingModelId);
        return ctx;
    }

    @Override
    public Context retry(Context ctx) {
        // Each update writes a fixed status, so running again after a partial failure reaches the
        // same end state.
        return run(ctx);
    }

    @Override
    public Context rollback(Context ctx) {
        if (!ctx.contains(EMBEDDING_SETTING_MODEL_ID)) {
            log.info("No need modify embedding system model, do nothing when rollback.");
            return ctx;
        }
        // Update model to old system status
        AiModelDaoManager aiModelDaoManager = BeanUtils.getBean(AiModelDaoManager.class);

        Long settingModelId = ctx.getLong(ContextKey.EMBEDDING_SETTING_MODEL_ID);
        // Uses the same order as run: the new model is demoted first and the old one restored
        // after, so a shared id ends as SYSTEM_MODEL. With id 0 nothing was promoted, so only the
        // old model is restored.
        if (settingModelId != 0L) {
            aiModelDaoManager.updateSystemModelStatus(settingModelId, SystemModelStatus.NON_SYSTEM_MODEL);
            log.info("Success rollback embedding model={} to NON_SYSTEM_MODEL.", settingModelId);
        }
        if (ctx.contains(EMBEDDING_SYSTEM_MODEL_ID)) {
            Long oldEmbeddingModelId = ctx.getLong(EMBEDDING_SYSTEM_MODEL_ID);
            aiModelDaoManager.updateSystemModelStatus(oldEmbeddingModelId, SystemModelStatus.SYSTEM_MODEL);
            log.info("Success rollback embedding model={} to SYSTEM_MODEL.", oldEmbeddingModelId);
        }
        return ctx;
    }


    @Override
    public void cancel() {

    }
}
