/*
 * Persistence contract for knowledge bases, their documents and chunks, and the two retrieval
 * paths over chunks: vector similarity and full-text search. A knowledge base's status is updated
 * separately from its documents, with its own call for recording the embedding model it was
 * embedded with.
 */
package com.veldevel.ocp.ai.dao;

import com.veldevel.ocp.ai.model.DocDetail;
import com.veldevel.ocp.core.constant.ai.KnowledgeStatus;
import com.veldevel.ocp.core.model.ai.ChunkSet;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeComponentEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeDocChunkEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeDocEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeEntity;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface AiKnowledgeDaoManager {

    List<KnowledgeEntity> listSystemKnowledge();

    /**
     * Returns the system knowledge of that name and creates it when absent, so callers do not
     * check first.
     */
    KnowledgeEntity getOrCreateSystemKnowledge(String knowledgeName);

    /**
     * Paths come back as a set, so duplicate paths collapse.
     */
    Set<String> listDocPathByKnowledgeId(Long knowledgeId);

    List<KnowledgeDocEntity> listKnowledgeDocsByIds(Collection<Long> docIdList);

    List<KnowledgeDocEntity> batchCreateKnowledgeDocs(Long knowledgeId, List<DocDetail> docDetails);

    void updateKnowledgeStatus(Long knowledgeId, KnowledgeStatus status);

    /**
     * Chunks of the knowledge whose model id is not the given one.
     */
    List<KnowledgeDocChunkEntity> listDocChunkByKnowledgeIdAndModelIdNot(Long knowledgeId, Long modelId);

    List<KnowledgeEntity> listAllKnowledge();

    List<KnowledgeComponentEntity> listAllComponents();

    /**
     * Writes the chunk sets produced with the embedding model in one batch.
     */
    void batchUpdateDocAndChunks(Long embeddingModelId, List<ChunkSet> chunkSets);

    /**
     * Marks the knowledge embedded and records which embedding model it used.
     */
    void updateKnowledgeStatusEmbeded(Long knowledgeId, Long embeddingModelId);

    KnowledgeDocEntity nullSafeGetKnowledgeDoc(Long docId);

    List<KnowledgeDocEntity> listDocumentsByIdIn(Collection<Long> docIds);

    /**
     * The topK chunks nearest to the vector, over the given knowledge, or over all when null.
     */
    List<KnowledgeDocChunkEntity> vectorSearch(List<Long> knowledgeIds, String vector, Integer topK);

    List<KnowledgeDocChunkEntity> fulltextSearch(String query, Integer topK);

    /**
     * Same search as the overload above, limited to the listed knowledge ids.
     */
    List<KnowledgeDocChunkEntity> fulltextSearch(List<Long> knowledgeIds, String query, Integer topK);
}
