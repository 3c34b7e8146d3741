/*
 * Persistence contract for chat sessions and their question-and-answer records, looked up by user,
 * session and query ids.
 */
package com.veldevel.ocp.ai.dao;

import com.veldevel.ocp.core.monitordb.repo.ai.ChatSessionEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.ChatSessionQaEntity;

import java.util.List;

public interface AiChatSessionDaoManager {

    ChatSessionEntity getRecentSession(Long userId);

    /**
     * limit caps how many sessions come back.
     */
    List<ChatSessionEntity> listRecentChatSessions(Long userId, Integer limit);

    ChatSessionEntity nullSafeGetChatSession(Long sessionId);

    ChatSessionEntity saveSession(ChatSessionEntity session);

    ChatSessionQaEntity saveSessionQa(ChatSessionQaEntity qa);

    /**
     * Rewrites stored model ids equal to oldModelId to newModelId in one batch.
     */
    void batchUpdateModelIdByModelId(Long oldModelId, Long newModelId);

    List<ChatSessionQaEntity> listSessionQaBySessionId(Long sessionId);

    ChatSessionQaEntity nullSafeGetChatQa(Long queryId);

    ChatSessionQaEntity updateSessionQa(ChatSessionQaEntity qa);
}
