/*
 * Contract for a user's chat sessions: fetching and switching sessions, streaming answers as
 * server-sent events, and recording feedback on a question and answer.
 */
package com.veldevel.ocp.ai;

import com.veldevel.ocp.ai.model.ChatSession;
import com.veldevel.ocp.ai.model.param.AiChatQueryParam;
import com.veldevel.ocp.ai.model.param.SubmitQaFeedbackParam;

import java.util.List;

import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Flux;

public interface AiAssistantSessionService {

    ChatSession getRecentChatSession();

    List<ChatSession> listChatSessions();

    ChatSession switchSession(Long sessionId);

    Flux<ServerSentEvent<String>> chat(AiChatQueryParam param);

    Flux<ServerSentEvent<String>> chatUseSystemModel(AiChatQueryParam param);

    /**
     * Feedback is keyed by session id, and the param names the question and answer.
     */
    void submitFeedback(Long sessionId, SubmitQaFeedbackParam param);
}
