/*
 * Applies a rerank system-model change recorded in the task context, as one subtask step. The
 * setting model id decides the action: if it is absent nothing happens, zero clears the current
 * system model, and any other id demotes the previous system model (if one is recorded) and
 * promotes the new one. Rollback reverses those status writes using the same two context keys, and
 * retry simply repeats run.
 */
package com.veldevel.ocp.ai.internal.task;

import com.veldevel.ocp.ai.dao.AiModelDaoManager;
import com.veldevel.ocp.core.constant.ai.SystemModelStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SetRerankSystemModelTask implements Subtask {
    @Override
    public String getName() {
        return "Set rerank system model";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        AiModelDaoManager aiModelDaoManager = BeanUtils.getBean(AiModelDaoManager.class);

        // check if rerank model update
        if (!ctx.contains(ContextKey.RERANK_SETTING_MODEL_ID)) {
            // rerank model no change, do nothing
            log.info("No need modify rerank system model, do nothing.");
            // Without the setting key no status is touched, and rollback makes the same check, so
            // both stay no-ops together.
            return ctx;
        }

        Long settingModelId = ctx.getLong(ContextKey.RERANK_SETTING_MODEL_ID);
        // Zero acts as the cancel marker; the Long is unboxed for this comparison.
        if (settingModelId == 0L) {
            if (ctx.contains(ContextKey.RERANK_SYSTEM_MODEL_ID)) {
                // rerank model cancel by user
                Long oldRerankModelId = ctx.getLong(ContextKey.RERANK_SYSTEM_MODEL_ID);
                aiModelDaoManager.updateSystemModelStatus(oldRerankModelId, SystemModelStatus.NON_SYSTEM_MODEL);
                log.info("Success cancel rerank system model, update model={} to NON_SYSTEM_MODEL.",
                        oldRerankModelId);
            }
            // Returning here skips promotion, so a cancel only demotes and never promotes a model.
            return ctx;
        }

        // update old rerank model status
        if (ctx.contains(ContextKey.RERANK_SYSTEM_MODEL_ID)) {
            // Demotion runs before promotion, so if the old and new ids are equal (say both 7),
            // model 7 ends as SYSTEM_MODEL rather than NON_SYSTEM_MODEL.
            Long oldRerankModelId = ctx.getLong(ContextKey.RERANK_SYSTEM_MODEL_ID);
            aiModelDaoManager.updateSystemModelStatus(oldRerankModelId, SystemModelStatus.NON_SYSTEM_MODEL);
            log.info("Success update rerank model={} to NON_SYSTEM_MODEL.", oldRerankModelId);
        }
        // update new rerank model status
        aiModelDaoManager.updateSystemModelStatus(settingModelId, SystemModelStatus.SYSTEM_MODEL);
        log.info("Success update rerank model={} to SYSTEM_MODEL.", settingModelId);
        return ctx;
    }

    @Override
    public Context retry(Context ctx) {
        // Retry writes the same target statuses again from the same context keys.
        return run(ctx);
    }

    @Override
    public Context rollback(Context ctx) {
        if (!ctx.contains(ContextKey.RERANK_SETTING_MODEL_ID)) {
            // rerank model no change, do nothing
            log.info("No need modify rerank system model, do nothing when rollback.");
            return ctx;
        }

        AiModelDaoManager aiModelDaoManager = BeanUtils.getBean(AiModelDaoManager.class);
        Long settingModelId = ctx.getLong(ContextKey.RERANK_SETTING_MODEL_ID);

        // rollback setting model, change from system model to non-system model
        if (settingModelId != 0) {
            // A zero setting means the forward step was a cancel, so there is no promoted model to
            // demote.
            aiModelDaoManager.updateSystemModelStatus(settingModelId, SystemModelStatus.NON_SYSTEM_MODEL);
            log.info("Success rollback rerank model={} to NON_SYSTEM_MODEL.", settingModelId);
        }

        // rollback old model, change from non-system model to system model
        if (ctx.contains(ContextKey.RERANK_SYSTEM_MODEL_ID)) {
            Long oldRerankModelId = ctx.getLong(ContextKey.RERANK_SYSTEM_MODEL_ID);
            // Restoring the old model last keeps a matching old and new id as SYSTEM_MODEL. After
            // a cancel (setting 0), this step alone re-promotes the model that run demoted.
            aiModelDaoManager.updateSystemModelStatus(oldRerankModelId, SystemModelStatus.SYSTEM_MODEL);
            log.info("Success rollback rerank model={} to SYSTEM_MODEL.", oldRerankModelId);
        }

        return ctx;
    }

    @Override
    public void cancel() {}
}
