/*
 * Manages the current user's AI assistant chat sessions: it finds the most recent session with its
 * model, expiry flag and question/answer history, lists and switches sessions, records feedback,
 * and streams chat answers. A chat call saves the session and a new question row, builds a
 * RagContext with recent history and the embedding and rerank model settings, and registers the
 * chat client and an event sink under a random runtime id. It then runs the compiled RAG graph on
 * the workflow executor and returns the sink as a server-sent event stream. The runtime is
 * released when that stream ends. Session ownership is checked against the current user id, and a
 * mismatch is reported as not found.
 */
package com.veldevel.ocp.ai.internal;

import com.alibaba.cloud.ai.graph.CompiledGraph;
import com.alibaba.cloud.ai.graph.StateGraph;
import com.veldevel.ocp.ai.AiAssistantSessionService;
import com.veldevel.ocp.ai.dao.AiChatSessionDaoManager;
import com.veldevel.ocp.ai.dao.AiModelDaoManager;
import com.veldevel.ocp.ai.internal.component.AiModelClientFactory;
import com.veldevel.ocp.ai.internal.helper.AiAssistantModelHelper;
import com.veldevel.ocp.ai.internal.helper.WorkflowRuntime;
import com.veldevel.ocp.ai.internal.helper.WorkflowRuntimeRegistry;
import com.veldevel.ocp.ai.internal.helper.WorkflowUtils;
import com.veldevel.ocp.ai.internal.model.OpenAiModelConfig;
import com.veldevel.ocp.ai.internal.model.RagContext;
import com.veldevel.ocp.ai.internal.model.event.Event;
import com.veldevel.ocp.ai.model.ChatContext;
import com.veldevel.ocp.ai.model.ChatSession;
import com.veldevel.ocp.ai.model.LargeModel;
import com.veldevel.ocp.ai.model.param.AiChatQueryParam;
import com.veldevel.ocp.ai.model.param.SubmitQaFeedbackParam;
import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.constant.ai.QaFeedbackType;
import com.veldevel.ocp.core.constant.ai.SessionType;
import com.veldevel.ocp.core.constant.ai.SystemModelStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.LargeModelEntity;
import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.LargeModelProviderEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.ChatSessionEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.ChatSessionQaEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.QaFeedback;
import com.veldevel.ocp.core.property.AiPropertyManager;
import com.veldevel.ocp.core.property.model.BuiltInProviderConfig;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.core.task.TaskExecutor;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Schedulers;

@Slf4j
@Service
@RequiredArgsConstructor
public class AiAssistantSessionServiceImpl implements AiAssistantSessionService {

    private final AiChatSessionDaoManager chatSessionDaoManager;

    private final AiModelDaoManager aiModelDaoManager;

    private final AuthenticationFacade authenticationFacade;

    private final AiPropertyManager aiPropertyManager;

    private final AiModelClientFactory chatClientFactory;

    private final I18nService i18nService;

    /**
     * The graph definition. Each chat call compiles it again, bound to that call's own sink.
     */
    private final StateGraph ragWorkflow;

    /**
     * Used both to subscribe to and to publish the workflow stream, so graph execution and
     * node-output handling run off the caller's thread.
     */
    private final TaskExecutor workflowExecutor;

    /**
     * Holds each running chat's client and sink under its runtime id. That id reaches the workflow
     * as the runtime_id input.
     */
    private final WorkflowRuntimeRegistry workflowRuntimeRegistry;

    /**
     * Returns ChatSession.emptySession() when the user has none. A model is attached only if the
     * session has a model id and that model can still be loaded, so a deleted model leaves the
     * field unset.
     */
    @Override
    public ChatSession getRecentChatSession() {
        Long userId = authenticationFacade.currentUserId();
        ChatSessionEntity recentSession = chatSessionDaoManager.getRecentSession(userId);
        if (recentSession == null) {
            log.info("No session found of user {}", userId);
            return ChatSession.emptySession();
        }
        ChatSession chatSession = AiAssistantModelHelper.mapToChatSession(recentSession);
        if (recentSession.getModelId() != null) {
            LargeModelEntity model = aiModelDaoManager.tryGetModelById(recentSession.getModelId());
            if (model != null) {
                chatSession.setLlmModel(AiAssistantModelHelper.mapToLargeModel(model));
            }
        }
        // A session is expired once the seconds since its last question reach the timeout. For
        // example, with a timeout of 3600, a question asked exactly 3600 seconds ago already
        // counts as expired.
        chatSession.setExpired(checkSessionExpired(chatSession));
        chatSession.setContext(getSessionContext(chatSession.getId()));
        return chatSession;
    }

    /**
     * Unlike getRecentChatSession, listed sessions carry no expiry flag or Q&A context. Only their
     * model is filled in.
     */
    @Override
    public List<ChatSession> listChatSessions() {
        Integer retentionCount = aiPropertyManager.getChatSessionRetentionCount();
        Long userId = authenticationFacade.currentUserId();
        List<ChatSessionEntity> sessions = chatSessionDaoManager.listRecentChatSessions(userId, retentionCount);
        List<Long> modelIdList = sessions.stream().map(ChatSessionEntity::getModelId)
            .filter(Objects::nonNull).distinct().toList();
        // Loads all distinct model ids in one query instead of one per session. Sessions whose
        // model is no longer found keep no model.
        Map<Long, LargeModelEntity> modelMap = aiModelDaoManager.listModelsByIdList(modelIdList).stream()
            .collect(Collectors.toMap(LargeModelEntity::getId, m -> m));
        return sessions.stream().map(session -> {
            ChatSession chatSession = AiAssistantModelHelper.mapToChatSession(session);
            if (session.getModelId() != null && modelMap.containsKey(session.getModelId())) {
                LargeModel largeModel = AiAssistantModelHelper.mapToLargeModel(modelMap.get(session.getModelId()));
                chatSession.setLlmModel(largeModel);
            }
            return chatSession;
        }).toList();
    }

    /**
     * Saving a new last-question time also restarts the expiry window measured by
     * checkSessionExpired.
     */
    @Override
    @Transactional(rollbackFor = Exception.class, transactionManager = "monitorTransactionManager")
    public ChatSession switchSession(Long sessionId) {
        Long userId = authenticationFacade.currentUserId();
        log.info("Switch chat session to {} for user {}", sessionId, userId);
        ChatSessionEntity session = chatSessionDaoManager.nullSafeGetChatSession(sessionId);
        ExceptionUtils.require(userId.equals(session.getUserId()), ErrorCodes.COMMON_NOT_FOUND,
            ChatSessionEntity.class, sessionId);
        session.setLastQuestionTime(OffsetDateTime.now());
        session = chatSessionDaoManager.saveSession(session);
        ChatSession chatSession = AiAssistantModelHelper.mapToChatSession(session);
        if (session.getModelId() != null) {
            LargeModelEntity model = aiModelDaoManager.tryGetModelById(session.getModelId());
            if (model != null) {
                chatSession.setLlmModel(AiAssistantModelHelper.mapToLargeModel(model));
            }
        }
        return chatSession;
    }

    @Override
    @Transactional(rollbackFor = Exception.class, transactionManager = "monitorTransactionManager")
    public Flux<ServerSentEvent<String>> chat(AiChatQueryParam param) {
        // Fails here if the requested model does not exist, before any session or question row is
        // written.
        LargeModelEntity model = aiModelDaoManager.nullSafeGetModelById(param.getModelId());
        log.info("Chat to ai assistant use model {}, query:{}", model.getName(), param.getContent());
        // The embedding model is always applied to the context. The rerank model is optional and
        // is skipped when no system rerank model exists.
        LargeModelEntity embeddingModel = aiModelDaoManager.findSystemModel(ModelType.EMBEDDING);
        LargeModelEntity rerankModel = aiModelDaoManager.findSystemModel(ModelType.RERANK);
        ChatSessionEntity session = createOrUpdateSession(param);
        RagContext context = new RagContext();
        context.setSessionId(session.getId());
        // History is built before the current question row is saved, so the new query is not
        // repeated inside its own history.
        context.setMessages(buildSessionHistoryMessages(session.getId()));
        context.setQuery(param.getContent());
        context.setLocale(authenticationFacade.currentLocale());

        context.setEmbeddingModelConfig(OpenAiModelConfig.fromEntity(embeddingModel));
        if (rerankModel != null) {
            OpenAiModelConfig rerankerConfig = OpenAiModelConfig.fromEntity(rerankModel);
            // For a built-in provider, the rerank base URL comes from the built-in provider
            // config, keyed by provider name, rather than from the model entity.
            if (rerankModel.getProvider().getBuiltIn()) {
                BuiltInProviderConfig providerConfig = aiPropertyManager.getBuiltInProviderConfig();
                rerankerConfig.setBaseUrl(providerConfig.getRerankUrl(rerankModel.getProvider().getName()));
            }
            context.setRerankModelConfig(rerankerConfig);
        }

        ChatSessionQaEntity chatSessionQaEntity = new ChatSessionQaEntity();
        chatSessionQaEntity.setSessionId(session.getId());
        chatSessionQaEntity.setQuery(param.getContent());
        // The saved row's id becomes the query id, so later workflow output and feedback can refer
        // to this question.
        context.setQueryId(chatSessionDaoManager.saveSessionQa(chatSessionQaEntity).getId());
        LargeModelProviderEntity provider = model.getProvider();
        // The provider's API key is stored encrypted and decrypted just before building the
        // client.
        String apiKey = Encryptors.caesarBase64().decrypt(provider.getApiKey());
        ChatClient chatClient = chatClientFactory.createChatClient(provider.getBaseUrl(), apiKey, model.getName());
        // A unicast sink accepts one subscriber and buffers events emitted before the HTTP client
        // subscribes, so early workflow output is not lost.
        Sinks.Many<ServerSentEvent<String>> sink = Sinks.many().unicast().onBackpressureBuffer();
        String runtimeId = UUID.randomUUID().toString();
        // Registration must come before the graph starts, because the workflow only receives the
        // runtime id, not the client or the sink.
        workflowRuntimeRegistry.register(runtimeId, new WorkflowRuntime(chatClient, sink));
        try {
            Map<String, Object> workflowInputs = new HashMap<>();
            workflowInputs.put("runtime_id", runtimeId);
            workflowInputs.put("workflow_context", context);

            CompiledGraph compiledGraph = WorkflowUtils.compileGraph(ragWorkflow, sink);
            // The workflow is subscribed here, independently of the returned stream. A workflow
            // error becomes one error event followed by completion of the sink.
            compiledGraph.stream(workflowInputs)
                .subscribeOn(Schedulers.fromExecutor(workflowExecutor))
                .publishOn(Schedulers.fromExecutor(workflowExecutor))
                .doOnNext(WorkflowUtils::handleNodeOutput)
                .doOnError(th -> {
                    log.warn("Failed to execute rag workflow", th);
                    sink.tryEmitNext(buildErrorEvent(ErrorCodes.AI_ASSISTANT_EXECUTE_CHAT_FAILED, th.getMessage()));
                    sink.tryEmitComplete();
                })
                .subscribe(nodeOutput -> {
                }, throwable -> log.warn("Unhandled error in rag workflow subscribe", throwable));
            // When the client cancels, the sink is completed. doFinally releases the runtime on
            // completion, error or cancel alike.
            return sink.asFlux()
                .doOnCancel(sink::tryEmitComplete)
                .doOnError(ex -> {
                    log.warn("Emit error when execute rag workflow", ex);
                    sink.tryEmitNext(buildErrorEvent(ErrorCodes.AI_ASSISTANT_EXECUTE_CHAT_FAILED, ex.getMessage()));
                    sink.tryEmitComplete();
                })
                .doFinally(signal -> workflowRuntimeRegistry.release(runtimeId));
        } catch (RuntimeException ex) {
            // If setup throws before the stream is returned, doFinally is never attached, so the
            // runtime must be released here.
            workflowRuntimeRegistry.release(runtimeId);
            throw ex;
        }
    }

    /**
     * Uses the first model marked as the system LLM, and fails if there is none. It overwrites any
     * model id already set on param.
     */
    @Override
    public Flux<ServerSentEvent<String>> chatUseSystemModel(AiChatQueryParam param) {
        LargeModelEntity systemLLMModel = aiModelDaoManager.findAllByTypeAndSystemModel(
            ModelType.LLM, SystemModelStatus.SYSTEM_MODEL
        ).stream().findFirst().orElse(null);
        ExceptionUtils.require(systemLLMModel != null, ErrorCodes.AI_ASSISTANT_SYSTEM_LLM_MODEL_NOT_SET);
        param.setModelId(systemLLMModel.getId());
        return chat(param);
    }

    /**
     * A positive session id must name a session owned by the current user. Otherwise a new session
     * is created. Its title is the content for NORMAL sessions and analyzeDesc for any other type.
     * The model id is overwritten on every call, so the session follows the last model used.
     */
    private ChatSessionEntity createOrUpdateSession(AiChatQueryParam param) {
        Long sessionId = param.getSessionId();
        ChatSessionEntity session;
        if (sessionId != null && sessionId > 0) {
            session = chatSessionDaoManager.nullSafeGetChatSession(sessionId);
            ExceptionUtils.require(authenticationFacade.currentUserId().equals(session.getUserId()),
                ErrorCodes.COMMON_NOT_FOUND, ChatSessionEntity.class, sessionId);
        } else {
            session = new ChatSessionEntity();
            session.setTitle(param.getType().equals(SessionType.NORMAL) ? param.getContent() : param.getAnalyzeDesc());
            session.setType(param.getType());
            session.setLastQuestionTime(OffsetDateTime.now());
            session.setUserId(authenticationFacade.currentUserId());
        }
        session.setModelId(param.getModelId());
        session.setLastQuestionTime(OffsetDateTime.now());
        return chatSessionDaoManager.saveSession(session);
    }

    /**
     * The question must belong to the given session, and the session to the current user. A type
     * that is neither LIKE nor DISLIKE stores null, which clears any earlier feedback.
     */
    @Override
    @Transactional(rollbackFor = Exception.class, transactionManager = "monitorTransactionManager")
    public void submitFeedback(Long sessionId, SubmitQaFeedbackParam param) {
        Long userId = authenticationFacade.currentUserId();
        Long qaId = param.getQaId();
        log.info("Submit feedback for qa {} in session {} by user {}, type: {}", qaId, sessionId, userId,
            param.getType());
        ChatSessionEntity session = chatSessionDaoManager.nullSafeGetChatSession(sessionId);
        ExceptionUtils.require(userId.equals(session.getUserId()), ErrorCodes.COMMON_NOT_FOUND,
            ChatSessionEntity.class, sessionId);
        ChatSessionQaEntity qa = chatSessionDaoManager.nullSafeGetChatQa(qaId);
        ExceptionUtils.require(sessionId.equals(qa.getSessionId()), ErrorCodes.COMMON_NOT_FOUND,
            ChatSessionQaEntity.class, qaId);
        QaFeedback feedback = null;
        if (QaFeedbackType.LIKE.equals(param.getType())) {
            feedback = QaFeedback.builder().type(QaFeedbackType.LIKE).build();
        } else if (QaFeedbackType.DISLIKE.equals(param.getType())) {
            feedback = QaFeedback.builder().type(QaFeedbackType.DISLIKE)
                .dislikeReason(param.getDislikeReason()).build();
        }
        qa.setFeedback(feedback);
        chatSessionDaoManager.updateSessionQa(qa);
    }

    private Boolean checkSessionExpired(ChatSession chatSession) {
        OffsetDateTime lastQuestionTime = chatSession.getLastQuestionTime();
        Long retentionTimeout = aiPropertyManager.getChatSessionRetentionTimeoutSeconds();
        return OffsetDateTime.now().toEpochSecond() - lastQuestionTime.toEpochSecond() >= retentionTimeout;
    }

    /**
     * Entries are ordered by question id, oldest first. For ANALYZE sessions, the first query,
     * which holds the generated prompt, is shown as the session title instead.
     */
    private List<ChatContext> getSessionContext(Long sessionId) {
        ChatSessionEntity session = chatSessionDaoManager.nullSafeGetChatSession(sessionId);
        List<ChatSessionQaEntity> context = chatSessionDaoManager.listSessionQaBySessionId(sessionId).stream()
            .sorted(Comparator.comparing(ChatSessionQaEntity::getId)).toList();
        List<ChatContext> chatContexts = context.stream()
            .map(qa -> new ChatContext(qa.getId(), qa.getQuery(), qa.getAnswer(), qa.getFeedback())).toList();
        if (CollectionUtils.isNotEmpty(chatContexts) && SessionType.ANALYZE.equals(session.getType())) {
            chatContexts.get(0).setQuery(session.getTitle());
        }
        return chatContexts;
    }

    /**
     * Keeps only the newest retentionCount questions. For example, with 12 questions and a count
     * of 5, indices 7 to 11 are kept. A question without an answer adds only a user message.
     */
    private List<Message> buildSessionHistoryMessages(Long sessionId) {
        Integer retentionCount = aiPropertyManager.getChatQueryRetentionCount();
        List<ChatContext> sessionContext = getSessionContext(sessionId);
        sessionContext = sessionContext.subList(Math.max(0, sessionContext.size() - retentionCount),
            sessionContext.size());
        List<Message> resultMessages = new ArrayList<>();
        sessionContext.forEach(context -> {
            resultMessages.add(new UserMessage(context.getQuery()));
            if (StringUtils.isNotEmpty(context.getAnswer())) {
                resultMessages.add(new AssistantMessage(context.getAnswer()));
            }
        });
        return resultMessages;
    }

    /**
     * The error code's key is localized with args, and the message is wrapped in an ERROR event
     * carrying the numeric code.
     */
    private ServerSentEvent<String> buildErrorEvent(ErrorCodes errorCode, Object... args) {
        String errorMessage = i18nService.i18n(errorCode.getKey(), args);
        com.veldevel.ocp.ai.internal.model.event.Error error = com.veldevel.ocp.ai.internal.model.event.Error
            .builder().errorCode(errorCode.getCode())
            .errorMessage(errorMessage).build();
        return WorkflowUtils.buildServerEvent(Event.ERROR, error);
    }

}
