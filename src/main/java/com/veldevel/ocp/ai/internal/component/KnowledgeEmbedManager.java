/*
 * Embeds the document chunks of knowledge entries with an OpenAI-compatible embedding model, one
 * knowledge at a time. embeddingKnowledge decrypts the provider key, gets a client from
 * OpenAiApiHolder and builds one embedder that every knowledge in the call shares. For each
 * knowledge, embeddingKnowledge0 loads its chunks, groups them by document and submits the groups
 * to the executor in batches of at most the configured concurrency. It saves each batch once all
 * its tasks finish, and marks the knowledge embedded only after the last batch. embedChunkSet
 * writes vectors into the chunk entities in place, which is what batchUpdateDocAndChunks later
 * persists.
 */
package com.veldevel.ocp.ai.internal.component;

import com.veldevel.ocp.ai.dao.AiKnowledgeDaoManager;
import com.veldevel.ocp.ai.internal.embedder.Embedder;
import com.veldevel.ocp.ai.internal.embedder.OpenAiDocEmbedder;
import com.veldevel.ocp.ai.internal.model.EmbeddKnowledgeResult;
import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.LargeModelEntity;
import com.veldevel.ocp.core.model.ai.ChunkSet;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeDocChunkEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeEntity;
import com.veldevel.ocp.core.property.AiPropertyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class KnowledgeEmbedManager {

    private final AiPropertyManager aiPropertyManager;
    private final AiKnowledgeDaoManager aiKnowledgeDaoManager;
    private final OpenAiApiHolder openAiApiHolder;
    /**
     * Runs the per-document embedding tasks, so its pool size limits real parallelism as well as
     * the configured concurrency.
     */
    private final ThreadPoolTaskExecutor knowledgeDocEmbeddingExecutor;

    public EmbeddKnowledgeResult embeddingKnowledge(LargeModelEntity embeddingModel,
            List<KnowledgeEntity> embedKnowledgeList) {
        log.info("Embedding knowledge, size:{}", embedKnowledgeList.size());
        // The stored provider key is decrypted on every call, and the plain key then becomes part
        // of the client cache key in OpenAiApiHolder.
        String apiKey = Encryptors.caesarBase64().decrypt(embeddingModel.getProvider().getApiKey());
        OpenAiApi openAiApi = openAiApiHolder.getOpenAiApi(embeddingModel.getProvider().getBaseUrl(), apiKey);
        Integer maxTokens = aiPropertyManager.getEmbeddingDefaultMaxTokens();
        // 如果模型实体指定了最大token数，则使用实体的值
        maxTokens = embeddingModel.getMaxTokens() == null ? maxTokens : embeddingModel.getMaxTokens();
        Embedder docEmbedder = new OpenAiDocEmbedder(openAiApi, embeddingModel.getName(), maxTokens);
        EmbeddKnowledgeResult result = EmbeddKnowledgeResult.builder().build();
        long beginTime = System.currentTimeMillis();
        // Each knowledge is attempted independently: an exception is logged and the name is
        // recorded as failed, and the loop goes on to the next entry.
        for (KnowledgeEntity knowledge : embedKnowledgeList) {
            try {
                embeddingKnowledge0(knowledge, docEmbedder, embeddingModel.getId());
                result.addSuccessKnowledge(knowledge.getName());
            } catch (Exception ex) {
                // Restoring the flag stops the batch loop for every later knowledge, which then
                // fails. A later knowledge with no chunk sets still passes the index check and is
                // marked embedded.
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                log.warn("Embedding knowledge {} failed", knowledge.getName(), ex);
                result.addFailedKnowledge(knowledge.getName());
            }
        }
        log.info("Embedding all system knowledge finished, cost {} millis", System.currentTimeMillis() - beginTime);
        return result;
    }

    private void embeddingKnowledge0(KnowledgeEntity knowledge, Embedder docEmbedder, Long modelId) throws Exception {
        long beginTime = System.currentTimeMillis();
        log.info("Embedding knowledge {}", knowledge.getName());
        // The stream copy to a list gives an unmodifiable snapshot of the chunks listed by
        // listDocChunkByKnowledgeIdAndModelIdNot.
        List<KnowledgeDocChunkEntity> embedChunks = aiKnowledgeDaoManager.listDocChunkByKnowledgeIdAndModelIdNot(
                knowledge.getId(), modelId).stream().toList();
        List<ChunkSet> chunkSets = buildChunkSets(embedChunks);
        Integer timeoutSeconds = aiPropertyManager.getKnowledgeDocEmbeddingTimeout();
        Integer concurrency = aiPropertyManager.getKnowledgeDocEmbeddingConcurrency();
        int index = 0;
        int preProgress = -1;
        // The interrupt flag is checked only between batches and is kept set. An interrupted
        // knowledge ends as failed, not embedded.
        while (index < chunkSets.size() && !Thread.currentThread().isInterrupted()) {
            // This is a view of consecutive sets, for example 10 sets with concurrency 4 give
            // batches of 4, 4 and 2.
            List<ChunkSet> batchSet = chunkSets.subList(index, Math.min(index + concurrency, chunkSets.size()));
            List<Future<?>> futures = new ArrayList<>();
            for (ChunkSet chunkSet : batchSet) {
                futures.add(knowledgeDocEmbeddingExecutor.submit(() -> embedChunkSet(docEmbedder, chunkSet)));
            }
            // 阻塞等待每个任务完成
            for (Future<?> future : futures) {
                // Each future gets its own timeout, so a batch can wait longer than timeoutSeconds
                // in total. A timeout or task failure propagates and fails the knowledge, while
                // batches already saved stay saved.
                future.get(timeoutSeconds, TimeUnit.SECONDS);
            }
            // The batch is persisted only after every task in it succeeded, because the vectors
            // exist only on these in-memory entities until this call.
            aiKnowledgeDaoManager.batchUpdateDocAndChunks(modelId, batchSet);
            index += batchSet.size();
            int progress;
            // Integer percent of sets done, for example 3 of 7 gives 42. It is logged only when it
            // rises above the last logged value.
            if ((progress = (index * 100) / chunkSets.size()) > preProgress) {
                preProgress = progress;
                log.info("Embedding knowledge {} progress: {}%", knowledge.getName(), progress);
            }
        }
        // This is reached only when the interrupt check ended the loop early.
        if (index < chunkSets.size()) {
            throw new InterruptedException("Embedding knowledge " + knowledge.getName() + " interrupted");
        }
        log.info("Embedding knowledge success, knowledge name {}, cost {} milliseconds", knowledge.getName(),
                System.currentTimeMillis() - beginTime);
        aiKnowledgeDaoManager.updateKnowledgeStatusEmbeded(knowledge.getId(), modelId);
    }

    private void embedChunkSet(Embedder docEmbedder, ChunkSet chunkSet) {
        // The whole request sits inside the retry, so each attempt re-embeds every chunk of the
        // set.
        Retry.executeUntilSuccessWithLimit(() -> {
            List<String> chunks = chunkSet.getChunks().stream()
                    .map(KnowledgeDocChunkEntity::getChunk)
                    .collect(Collectors.toList());
            List<String> vectors = docEmbedder.embed(chunks, OcpConstant.CHUNK_VECTOR_DIMENSIONS);
            // Vector i is assigned to chunk i, which relies on the embedder returning one vector
            // per chunk in input order.
            for (int idx = 0; idx < chunks.size(); idx++) {
                chunkSet.getChunks().get(idx).setEmbedding(vectors.get(idx));
            }
        }, 3, 5);
    }

    private List<ChunkSet> buildChunkSets(List<KnowledgeDocChunkEntity> allChunks) {
        // groupingBy builds a hash map, so the order of chunk sets, and therefore of batches, is
        // not by document id.
        Map<Long, List<KnowledgeDocChunkEntity>> docId2ChunkMap = allChunks.stream().collect(
                Collectors.groupingBy(KnowledgeDocChunkEntity::getDocId));
        return docId2ChunkMap.entrySet().stream()
                .map(entry -> new ChunkSet(entry.getKey(), entry.getValue()))
                .toList();
    }

}
