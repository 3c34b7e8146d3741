/*
 * Reads a user's recent chat sessions and moves sessions from one model to another, with writes
 * under the monitor transaction manager.
 */
package com.veldevel.ocp.core.monitordb.repo.ai;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ChatSessionHistoryRepository extends JpaRepository<ChatSessionEntity, Long> {

    /**
     * PostgreSQL native query, newest first with id breaking ties; under DESC, rows with null
     * last_question_time come first.
     */
    @Query(value = "SELECT * FROM ai_chat_session WHERE user_id = :userId"
            + " ORDER BY last_question_time DESC, id DESC LIMIT :limit", nativeQuery = true)
    List<ChatSessionEntity> getRecentSessionsByUserId(@Param("userId") Long userId, @Param("limit") Integer limit);

    /**
     * Bulk update returning the number of sessions changed; updateTs is not refreshed and loaded
     * entities stay stale.
     */
    @Transactional("monitorTransactionManager")
    @Modifying
    @Query("update ChatSessionEntity s set s.modelId = :newModelId where s.modelId = :oldModelId")
    int updateModelIdByModelId(@Param("oldModelId") Long oldModelId, @Param("newModelId") Long newModelId);
}
