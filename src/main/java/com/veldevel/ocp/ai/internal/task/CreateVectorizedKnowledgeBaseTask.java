/*
 * Subtask that runs when the context carries a new non-zero embedding model id, and re-embeds
 * every knowledge entry not already embedded with that model. It looks up the model, filters and
 * sorts the knowledge list, and hands the list to KnowledgeEmbedManager in one call. Any failed
 * entries are reported through ExceptionUtils with the embed-failed code. It reads the same
 * EMBEDDING_SETTING_MODEL_ID key as SetEmbeddingSystemModelTask and offers no rollback.
 */
package com.veldevel.ocp.ai.internal.task;

import static com.veldevel.ocp.core.i18n.ErrorCodes.AI_ASSISTANT_EMBED_KNOWLEDGE_FAILED;
import static com.veldevel.ocp.core.task.common.ContextKey.EMBEDDING_SETTING_MODEL_ID;

import com.veldevel.ocp.ai.dao.AiKnowledgeDaoManager;
import com.veldevel.ocp.ai.dao.AiModelDaoManager;
import com.veldevel.ocp.ai.internal.component.KnowledgeEmbedManager;
import com.veldevel.ocp.ai.internal.model.EmbeddKnowledgeResult;
import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.LargeModelEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.Comparator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CreateVectorizedKnowledgeBaseTask implements Subtask {
    @Override
    public String getName() {
        return "Create vectorized knowledge base";
    }

    @Override
    public int getDefaultTimeout() {
        // 24 * 60 * 60 = 86400, far longer than the 1800 given to the model-setting tasks.
        return 24 * 60 * 60;
    }

    @Override
    public Context run(Context ctx) {
        // An absent key means the embedding model is not being changed, and id 0 means it is being
        // unset; neither case needs any re-embedding.
        if (!ctx.contains(EMBEDDING_SETTING_MODEL_ID)) {
            log.info("Do not modify embedding system model, no need create vectorized knowledge base.");
            return ctx;
        }
        Long newEmbeddingModelId = ctx.getLong(ContextKey.EMBEDDING_SETTING_MODEL_ID);
        if (newEmbeddingModelId == 0) {
            log.info("Cancel embedding system model (id=0), no need create vectorized knowledge base.");
            return ctx;
        }

        AiModelDaoManager aiModelDaoManager = BeanUtils.getBean(AiModelDaoManager.class);
        AiKnowledgeDaoManager aiKnowledgeDaoManager = BeanUtils.getBean(AiKnowledgeDaoManager.class);
        KnowledgeEmbedManager knowledgeEmbedManager = BeanUtils.getBean(KnowledgeEmbedManager.class);
        LargeModelEntity embeddingModelEntity = aiModelDaoManager.nullSafeGetModelById(newEmbeddingModelId);
        log.info("Re-embedding all knowledge use model {}", embeddingModelEntity.getName());
        // Knowledge not yet embedded with this model, ordered by status
        List<KnowledgeEntity> embedKnowledgeList = aiKnowledgeDaoManager.listAllKnowledge().stream()
                .filter(knowledge -> !embeddingModelEntity.getId().equals(knowledge.getEmbeddingModelId()))
                .sorted(Comparator.comparing(KnowledgeEntity::getStatus))
                .toList();
        // The list is sorted ascending by each entry's status. Entries already tied to the new
        // model id are excluded, so a repeated run only handles the rest.
        EmbeddKnowledgeResult result = knowledgeEmbedManager.embeddingKnowledge(embeddingModelEntity,
                embedKnowledgeList);
        if (!result.isSuccess()) {
            // The failed entries are logged, then passed to ExceptionUtils.unExpected with a false
            // condition and the embed-failed code.
            log.warn("Partial knowledge base vectorization failed:{}", result.getFailedKnowledgeList());
            ExceptionUtils.unExpected(false, AI_ASSISTANT_EMBED_KNOWLEDGE_FAILED, result.getFailedKnowledgeList());
        }
        log.info("Re-embedding all knowledge use model {} success", embeddingModelEntity.getName());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {

    }

    @Override
    public boolean prohibitRollback() {
        // Rollback is declared prohibited, and the rollback method just returns the context, so
        // embeddings written by run stay in place.
        return true;
    }
}
