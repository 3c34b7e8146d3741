/*
 * Spring Data access to knowledge documents. It lists a knowledge's paths, loads documents by ids,
 * and marks documents as embedded with a model in one statement under the monitor transaction
 * manager.
 */
package com.veldevel.ocp.core.monitordb.repo.ai;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface KnowledgeDocRepository extends JpaRepository<KnowledgeDocEntity, Long> {

    /**
     * Selects paths only, so document content is not loaded.
     */
    @Query("select d.path from KnowledgeDocEntity d where d.knowledgeId = :knowledgeId")
    List<String> listAllPathByKnowledgeId(@Param("knowledgeId") Long knowledgeId);

    List<KnowledgeDocEntity> findAllByIdIn(Collection<Long> ids);

    /**
     * Bulk update returning rows changed; entities already loaded keep their old embeddingModelId
     * until reloaded.
     */
    @Transactional("monitorTransactionManager")
    @Modifying
    @Query("update KnowledgeDocEntity d set d.embeddingModelId = :embeddingModelId where d.id in :docIds")
    int batchUpdateDocEmbeddingModelId(@Param("docIds") Collection<Long> docIds,
            @Param("embeddingModelId") Long embeddingModelId);
}
