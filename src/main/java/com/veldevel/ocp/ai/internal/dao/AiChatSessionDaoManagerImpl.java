/*
 * Implements AiChatSessionDaoManager over the chat session and Q&A repositories. Lookups either
 * return null for a missing recent session or throw NotFoundException for a missing id. Each write
 * runs in a transaction on monitorTransactionManager that rolls back on any Exception, checked
 * ones included, and uses saveAndFlush so SQL runs inside the call.
 */
package com.veldevel.ocp.ai.internal.dao;

import com.veldevel.ocp.ai.dao.AiChatSessionDaoManager;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.monitordb.repo.ai.ChatSessionEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.ChatSessionHistoryRepository;
import com.veldevel.ocp.core.monitordb.repo.ai.ChatSessionQaEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.ChatSessionQaRepository;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@AllArgsConstructor
@Service
public class AiChatSessionDaoManagerImpl implements AiChatSessionDaoManager {
    private final ChatSessionHistoryRepository chatSessionRepository;
    private final ChatSessionQaRepository chatSessionQaRepository;

    @Override
    public ChatSessionEntity getRecentSession(Long userId) {
        // Asks the repository for at most one recent session; an empty or null result becomes null
        // instead of an exception.
        List<ChatSessionEntity> sessions = chatSessionRepository.getRecentSessionsByUserId(userId, 1);
        return CollectionUtils.isNotEmpty(sessions) ? sessions.get(0) : null;
    }

    @Override
    public List<ChatSessionEntity> listRecentChatSessions(Long userId, Integer limit) {
        return chatSessionRepository.getRecentSessionsByUserId(userId, limit);
    }

    @Override
    public ChatSessionEntity nullSafeGetChatSession(Long sessionId) {
        // A missing session throws NotFoundException with the session-specific error code and the
        // requested id.
        return chatSessionRepository.findById(sessionId)
            .orElseThrow(() -> new NotFoundException(ErrorCodes.AI_ASSISTANT_POWER_RAG_CHAT_SESSION_NOT_EXISTS,
                sessionId));
    }

    @Override
    @Transactional(rollbackFor = Exception.class, transactionManager = "monitorTransactionManager")
    public ChatSessionEntity saveSession(ChatSessionEntity session) {
        // Flushing makes constraint errors surface here, inside the transaction, instead of at
        // commit.
        return chatSessionRepository.saveAndFlush(session);
    }

    @Override
    @Transactional(rollbackFor = Exception.class, transactionManager = "monitorTransactionManager")
    public ChatSessionQaEntity saveSessionQa(ChatSessionQaEntity qa) {
        return chatSessionQaRepository.saveAndFlush(qa);
    }

    @Override
    @Transactional(rollbackFor = Exception.class, transactionManager = "monitorTransactionManager")
    public void batchUpdateModelIdByModelId(Long oldModelId, Long newModelId) {
        log.info("Batch update sessions llm model id from {} to {}", oldModelId, newModelId);
        // Every session whose model id equals oldModelId is switched to newModelId in one
        // repository update.
        chatSessionRepository.updateModelIdByModelId(oldModelId, newModelId);
    }

    @Override
    public List<ChatSessionQaEntity> listSessionQaBySessionId(Long sessionId) {
        return chatSessionQaRepository.findAllBySessionIdEquals(sessionId);
    }

    @Override
    public ChatSessionQaEntity nullSafeGetChatQa(Long queryId) {
        // Unlike the session lookup, a missing Q&A uses the generic not-found code with the entity
        // class and id.
        return chatSessionQaRepository.findById(queryId)
            .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                ChatSessionQaEntity.class, queryId));
    }

    @Override
    @Transactional(rollbackFor = Exception.class, transactionManager = "monitorTransactionManager")
    public ChatSessionQaEntity updateSessionQa(ChatSessionQaEntity qa) {
        return chatSessionQaRepository.saveAndFlush(qa);
    }

}
