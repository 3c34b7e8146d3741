/*
 * Spring Data access to question-answer rows; findAllBySessionIdEquals lists one session's pairs
 * in no set order.
 */
package com.veldevel.ocp.core.monitordb.repo.ai;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ChatSessionQaRepository extends JpaRepository<ChatSessionQaEntity, Long> {

    List<ChatSessionQaEntity> findAllBySessionIdEquals(Long sessionId);
}
