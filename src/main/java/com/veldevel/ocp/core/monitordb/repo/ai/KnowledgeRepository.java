/*
 * Spring Data access to knowledge rows. It has finders by kind, by kind and a status set, and by
 * name, plus two bulk status writes under the monitor transaction manager.
 */
package com.veldevel.ocp.core.monitordb.repo.ai;

import com.veldevel.ocp.core.constant.ai.KnowledgeStatus;
import com.veldevel.ocp.core.constant.ai.KnowledgeType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface KnowledgeRepository extends JpaRepository<KnowledgeEntity, Long> {

    List<KnowledgeEntity> findAllByTypeEquals(KnowledgeType type);

    /**
     * Example: type SYSTEM with [NOT_EMBEDDED, EMBEDDED] returns system knowledge that is no
     * longer uploading.
     */
    List<KnowledgeEntity> findAllByTypeEqualsAndStatusIn(KnowledgeType type, List<KnowledgeStatus> statusList);

    /**
     * Null when no row has the name; several matches throw.
     */
    KnowledgeEntity findByName(String name);

    @Transactional("monitorTransactionManager")
    @Modifying
    @Query("update KnowledgeEntity k set k.status = :status where k.id = :id")
    int updateKnowledgeStatus(@Param("id") Long id, @Param("status") KnowledgeStatus status);

    /**
     * Sets status and model in one statement, so none sees EMBEDDED without its model id; JPQL
     * needs the enum constant's fully qualified name, and 0 returns for an unknown id.
     */
    @Transactional("monitorTransactionManager")
    @Modifying
    @Query("update KnowledgeEntity k set k.status = com.veldevel.ocp.core.constant.ai.KnowledgeStatus.EMBEDDED,"
            + " k.embeddingModelId = :embeddingModelId where k.id = :id")
    int updateKnowledgeStatusToEmbedded(@Param("id") Long id, @Param("embeddingModelId") Long embeddingModelId);
}
