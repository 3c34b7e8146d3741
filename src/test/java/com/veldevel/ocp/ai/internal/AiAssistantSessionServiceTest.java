/*
 * Tests the chat session service and the scenario analyzer against the running program. Each test
 * signs in as its own user id, runs a chat or an analysis, and blocks until the server-sent event
 * stream completes. It then checks the order of events, the payload of each stage and the rows
 * written to ai_chat_session and ai_chat_session_qa. Before each test, setUp signs in user 1 and
 * makes the built-in qwen-plus, text-embedding-v4 and gte-rerank-v2 models the system models.
 * Tests that change system models or the retention count put them back in finally blocks, because
 * later tests rely on them.
 */
package com.veldevel.ocp.ai.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.ai.AiAssistantSessionService;
import com.veldevel.ocp.ai.ScenarioAnalyzer;
import com.veldevel.ocp.ai.model.ChatSession;
import com.veldevel.ocp.ai.model.LargeModel;
import com.veldevel.ocp.ai.model.analyze.PromptAttribute;
import com.veldevel.ocp.ai.model.analyze.PromptPayload;
import com.veldevel.ocp.ai.model.param.AiChatQueryParam;
import com.veldevel.ocp.ai.model.param.SubmitQaFeedbackParam;
import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.constant.ai.QaFeedbackType;
import com.veldevel.ocp.core.constant.ai.SessionType;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.property.AiPropertyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.codec.ServerSentEvent;

class AiAssistantSessionServiceTest extends AiAssistantTestBase {

    /**
     * Expected reply on the reject path. It is compared with both the final_answer stage event and
     * the stored answer.
     */
    private static final String REJECT_ANSWER =
            "I can only answer questions about the platform and the components it manages.";

    @Autowired
    private AiAssistantSessionService sessionService;

    @Autowired
    private ScenarioAnalyzer scenarioAnalyzer;

    @Autowired
    private AiPropertyManager aiPropertyManager;

    /**
     * Id of the built-in qwen-plus model, reloaded in setUp. Chats use it as their model, and
     * stored session model ids are compared with it.
     */
    private Long llmId;

    @BeforeEach
    void setUp() {
        // User 1 is the default. Tests that read back their own sessions sign in as ids 2 to 8
        // instead, so their history never mixes with other tests.
        signIn(1L);
        Map<String, LargeModel> models = builtInModels();
        llmId = models.get("qwen-plus").getId();
        // setSystemModels first waits until no knowledge is uploading, then waits for the system
        // model task to finish.
        setSystemModels(llmId, models.get("text-embedding-v4").getId(), models.get("gte-rerank-v2").getId());
    }

    private static List<ServerSentEvent<String>> collect(reactor.core.publisher.Flux<ServerSentEvent<String>> flux) {
        // The list is returned only after the Flux completes. If it does not complete within 60
        // seconds, block throws an IllegalStateException and the test fails.
        return flux.collectList().block(Duration.ofSeconds(60));
    }

    /**
     * With a null sessionId the tests read the new session's id from the first event, as
     * getRecentChatSessionShowsModelExpiryAndHistory does.
     */
    private List<ServerSentEvent<String>> chat(Long sessionId, String content) {
        return collect(sessionService.chat(AiChatQueryParam.builder().sessionId(sessionId).modelId(llmId)
                .content(content).build()));
    }

    /**
     * Event names in order, a run of messages counted once.
     */
    private static List<String> eventNames(List<ServerSentEvent<String>> events) {
        List<String> names = new ArrayList<>();
        events.forEach(event -> {
            // The check on the previous name only runs for a message event, because &&
            // short-circuits. For example, chat_start, task_start, message, message, task_end
            // gives chat_start, task_start, message, task_end.
            if (!(event.event().equals("message") && names.get(names.size() - 1).equals("message"))) {
                names.add(event.event());
            }
        });
        return names;
    }

    /**
     * Returns the data of the first event with this name whose JSON contains the stage in quotes,
     * for example "component_recognition". When no event matches, orElseThrow fails the test.
     */
    private static String data(List<ServerSentEvent<String>> events, String name, String stage) {
        return events.stream().filter(e -> e.event().equals(name) && e.data().contains("\"" + stage + "\""))
                .map(ServerSentEvent::data).findFirst().orElseThrow();
    }

    private Map<String, Object> qaOf(List<ServerSentEvent<String>> events) {
        // The regex matches the whole data string and keeps only the digits after "qaId", so
        // {"sessionId":5,"qaId":12} becomes 12. A greedy .* means the last qaId wins.
        Long qaId = Long.valueOf(events.get(0).data().replaceAll(".*\"qaId\":(\\d+).*", "$1"));
        // The answer may not be stored yet when the stream completes, so this polls until the row
        // has a non-null answer.
        await("answer recorded", () -> count("SELECT count(*) FROM ai_chat_session_qa WHERE id = ? AND answer IS NOT"
                + " NULL", qaId) == 1);
        // The join adds the session's title and its type, as session_type, to the QA columns so
        // that tests can check both in one map.
        return jdbcTemplate.queryForMap("SELECT q.*, s.title, s.type AS session_type FROM ai_chat_session_qa q"
                + " JOIN ai_chat_session s ON s.id = q.session_id WHERE q.id = ?", qaId);
    }

    @Test
    void chatOnAKnowledgeQuestionStreamsEveryStageAndRecordsTheAnswer() {
        List<ServerSentEvent<String>> events = chat(null, "How does a full backup of the database work?");

        // A knowledge question goes through five tasks. The first three stream message events; the
        // last two do not. Which stage is which is checked by content below, not by position.
        assertThat(eventNames(events)).containsExactly("chat_start",
                "task_start", "message", "task_end", "task_start", "message", "task_end",
                "task_start", "message", "task_end", "task_start", "task_end", "task_start", "task_end", "chat_end");
        // Recognition should pick database, matching the database_V4.3 knowledge folder written by
        // the test base.
        assertThat(data(events, "task_end", "component_recognition")).contains("\"component\":\"database\"");
        // The reference title comes from the top header of database_V4.3/backup.md.
        assertThat(data(events, "task_end", "reference_output")).contains("\"title\":\"Backup and recovery\"");
        assertThat(data(events, "task_end", "related_question")).contains("How do I configure");
        String answer = (String) qaOf(events).get("answer");
        assertThat(answer).startsWith("Based on the documents:").contains("A full backup copies every data file");
    }

    @Test
    void onlyComponentsWithKnowledgeAreOfferedForRecognition() {
        // The cache component is given no knowledge. ON CONFLICT DO NOTHING keeps the insert
        // repeatable when the same database row already exists.
        jdbcTemplate.update("INSERT INTO ai_knowledge_component (name, description) VALUES ('cache', 'no knowledge')"
                + " ON CONFLICT (name) DO NOTHING");

        List<ServerSentEvent<String>> events = chat(null, "How does the proxy cache routes?");

        assertThat(data(events, "task_end", "component_recognition")).contains("\"component\":\"proxy\"")
                .doesNotContain("\"component\":\"cache\"");
    }

    @Test
    void smallTalkTakesTheRejectPath() {
        List<ServerSentEvent<String>> events = chat(null, "Hello there!");

        // Small talk runs only two tasks before chat_end.
        assertThat(eventNames(events)).containsExactly("chat_start", "task_start", "message", "task_end",
                "task_start", "message", "task_end", "chat_end");
        assertThat(data(events, "task_end", "final_answer")).contains(REJECT_ANSWER);
        assertThat(qaOf(events)).containsEntry("answer", REJECT_ANSWER);
    }

    @Test
    void aFailureInsideTheWorkflowGivesOneErrorEventThenCompletion() {
        // The random key gives a provider name that no other test uses, and the model name
        // no-such-chat makes the workflow fail when it calls the model.
        Long brokenId = createCustomModel(null, "key-" + UUID.randomUUID(), ModelType.LLM, "no-such-chat").getId();

        List<ServerSentEvent<String>> events = collect(sessionService.chat(AiChatQueryParam.builder()
                .modelId(brokenId).content("How does a full backup work?").build()));

        // The error must appear exactly once and be the last event, which shows the stream ends on
        // the error without any further events.
        assertThat(events).filteredOn(event -> event.event().equals("error")).hasSize(1);
        assertThat(events.get(events.size() - 1).event()).isEqualTo("error");
        assertThat(events.get(events.size() - 1).data()).contains(ErrorCodes.AI_ASSISTANT_EXECUTE_CHAT_FAILED.name());
        modelService.deleteLargeModel(brokenId);
    }

    @Test
    void chatUseSystemModelNeedsASystemLlm() {
        // No modelId is given, so the session has to take the system LLM. The check below reads
        // the session's model_id through count, which returns the first column as a Long.
        List<ServerSentEvent<String>> events = collect(sessionService.chatUseSystemModel(AiChatQueryParam.builder()
                .content("How does the proxy route table work?").build()));
        assertThat(events.get(events.size() - 1).event()).isEqualTo("chat_end");
        assertThat(count("SELECT model_id FROM ai_chat_session WHERE id = ?",
                Long.valueOf(events.get(0).data().replaceAll(".*\"sessionId\":(\\d+).*", "$1")))).isEqualTo(llmId);

        // 0 cancels the system LLM while null keeps the embedding and rerank models.
        setSystemModels(0L, null, null);
        try {
            // The error is thrown by the call itself, not inside the returned stream, which is why
            // assertThatThrownBy wraps the call directly.
            assertThatThrownBy(() -> sessionService.chatUseSystemModel(AiChatQueryParam.builder().content("q")
                    .build())).extracting("errorCode").isEqualTo(ErrorCodes.AI_ASSISTANT_SYSTEM_LLM_MODEL_NOT_SET);
        } finally {
            setSystemModels(llmId, null, null);
        }
    }

    /**
     * A payload whose annotated fields fill the template placeholders. The padded name " metric "
     * still has to fill ${metric}, and cluster defaults to c1.
     */
    static class ClusterPayload extends PromptPayload {

        @PromptAttribute("cluster")
        private String cluster = "c1";

        @PromptAttribute(" metric ")
        private String metric;
    }

    @Test
    void analyzeFillsTheStoredTemplateAndRunsAnAnalyzeSession() {
        signIn(2L);
        // The template uses ${LOCALE}, the two attributes, and ${gone}, which has no attribute.
        // The expected query shows ${LOCALE} becoming fr-FR and ${gone} becoming empty.
        jdbcTemplate.update("INSERT INTO ai_prompt_template (type, prompt_template) VALUES ('CLUSTER_TEST', ?)"
                + " ON CONFLICT (type) DO NOTHING", "[${LOCALE}] Why is cluster ${cluster} slow on ${metric}${gone}?");
        ClusterPayload payload = new ClusterPayload();
        payload.setPromptType("CLUSTER_TEST");
        payload.setQuery("Slow cluster");
        payload.metric = "cpu";
        LocaleContextHolder.setLocale(Locale.FRANCE);

        List<ServerSentEvent<String>> events = collect(scenarioAnalyzer.analyze(payload));
        // The locale is reset straight after the stream completes, so the French locale does not
        // leak into later tests.
        LocaleContextHolder.resetLocaleContext();
        // The stored query is the filled template, the session title is the payload query, and the
        // session type is ANALYZE.
        assertThat(qaOf(events)).containsEntry("query", "[fr-FR] Why is cluster c1 slow on cpu?")
                .containsEntry("title", "Slow cluster").containsEntry("session_type", "ANALYZE");
        // The session context shows the payload query, not the filled prompt that was stored as
        // the QA query.
        assertThat(sessionService.getRecentChatSession().getContext().get(0).getQuery()).isEqualTo("Slow cluster");

        // A metric of maxPromptSize characters pushes the filled prompt past the limit. The stored
        // query must be cut to exactly maxPromptSize.
        payload.metric = "x".repeat(aiPropertyManager.getMaxPromptSize());
        assertThat((String) qaOf(collect(scenarioAnalyzer.analyze(payload))).get("query"))
                .hasSize(aiPropertyManager.getMaxPromptSize());

        // An empty prompt type is rejected with the project's IllegalArgumentException. A type
        // with no stored template gives NotFoundException. Both are thrown by the call itself.
        payload.setPromptType("");
        assertThatThrownBy(() -> scenarioAnalyzer.analyze(payload)).isInstanceOf(IllegalArgumentException.class);
        payload.setPromptType("NO_SUCH_TEMPLATE");
        assertThatThrownBy(() -> scenarioAnalyzer.analyze(payload)).isInstanceOf(NotFoundException.class);
    }

    /**
     * Writes a NORMAL session straight into the table with a chosen last_question_time, bypassing
     * the service. The text is cast to timestamptz, and RETURNING gives the new id.
     */
    private Long insertSession(long userId, String lastQuestionTime) {
        return jdbcTemplate.queryForObject("INSERT INTO ai_chat_session (user_id, title, type, model_id,"
                + " last_question_time) VALUES (?, 'inserted', 'NORMAL', ?, CAST(? AS timestamptz)) RETURNING id",
                Long.class, userId, llmId, lastQuestionTime);
    }

    @Test
    void getRecentChatSessionShowsModelExpiryAndHistory() {
        signIn(3L);
        // A user with no session gets an empty ChatSession, with a null id and an empty context,
        // rather than null.
        ChatSession empty = sessionService.getRecentChatSession();
        assertThat(empty.getId()).isNull();
        assertThat(empty.getContext()).isEmpty();

        List<ServerSentEvent<String>> first = chat(null, "How does log archive work?");
        Long sessionId = Long.valueOf(first.get(0).data().replaceAll(".*\"sessionId\":(\\d+).*", "$1"));
        // qaOf waits until the second answer is stored, so both context entries are complete when
        // the session is read.
        qaOf(chat(sessionId, "And how does restore work?"));
        ChatSession recent = sessionService.getRecentChatSession();

        assertThat(recent.getId()).isEqualTo(sessionId);
        assertThat(recent.getLlmModel().getId()).isEqualTo(llmId);
        assertThat(recent.getExpired()).isFalse();
        assertThat(recent.getContext()).extracting(context -> context.getQuery())
                .containsExactly("How does log archive work?", "And how does restore work?");
        assertThat(recent.getContext()).allMatch(context -> context.getAnswer() != null);

        // Moving the last question two days back puts the session past its expiry, so the same
        // session now reports expired.
        jdbcTemplate.update("UPDATE ai_chat_session SET last_question_time = now() - interval '2 days' WHERE id = ?",
                sessionId);
        assertThat(sessionService.getRecentChatSession().getExpired()).isTrue();
    }

    @Test
    void listChatSessionsGivesTheLatestUpToTheRetentionCount() {
        signIn(4L);
        // Three sessions with January, February and March times. With retention set to 2, only the
        // two newest must come back, newest first.
        insertSession(4L, "2026-01-01T00:00:00Z");
        Long newer = insertSession(4L, "2026-02-01T00:00:00Z");
        Long newest = insertSession(4L, "2026-03-01T00:00:00Z");
        Integer retention = aiPropertyManager.getChatSessionRetentionCount();
        // The property manager belongs to the shared context, so the old value is restored in
        // finally.
        aiPropertyManager.setChatSessionRetentionCount(2);
        try {
            List<ChatSession> sessions = sessionService.listChatSessions();

            assertThat(sessions).extracting(ChatSession::getId).containsExactly(newest, newer);
            assertThat(sessions).allMatch(session -> session.getLlmModel().getId().equals(llmId));
        } finally {
            aiPropertyManager.setChatSessionRetentionCount(retention);
        }
    }

    @Test
    void switchSessionRefreshesItsTimeForItsOwnerOnly() {
        signIn(5L);
        Long sessionId = insertSession(5L, "2026-01-01T00:00:00Z");

        ChatSession switched = sessionService.switchSession(sessionId);
        // Switching refreshes lastQuestionTime from the inserted January value to within a minute
        // of now.
        assertThat(switched.getLastQuestionTime()).isAfter(java.time.OffsetDateTime.now().minusMinutes(1));
        assertThat(switched.getLlmModel().getId()).isEqualTo(llmId);

        signIn(6L);
        // Another user gets NotFoundException for a session that exists, the same result as for a
        // session that does not.
        assertThatThrownBy(() -> sessionService.switchSession(sessionId)).isInstanceOf(NotFoundException.class);
    }

    @Test
    void submitFeedbackLikesDislikesAndClearsForTheOwnerOnly() {
        signIn(7L);
        Long sessionId = insertSession(7L, "2026-01-01T00:00:00Z");
        Long otherSessionId = insertSession(7L, "2026-01-01T00:00:00Z");
        // The QA belongs only to the first session. The second session is used to check that a QA
        // under the wrong session is rejected.
        Long qaId = jdbcTemplate.queryForObject("INSERT INTO ai_chat_session_qa (session_id, query) VALUES (?, 'q')"
                + " RETURNING id", Long.class, sessionId);
        String feedback = "SELECT feedback FROM ai_chat_session_qa WHERE id = " + qaId;

        // LIKE stores JSON containing "LIKE". DISLIKE replaces it and adds the reason. A null type
        // then clears the column to NULL.
        sessionService.submitFeedback(sessionId, feedback(qaId, QaFeedbackType.LIKE, null));
        assertThat(jdbcTemplate.queryForObject(feedback, String.class)).contains("\"LIKE\"");
        sessionService.submitFeedback(sessionId, feedback(qaId, QaFeedbackType.DISLIKE, "too short"));
        assertThat(jdbcTemplate.queryForObject(feedback, String.class)).contains("\"DISLIKE\"", "too short");
        sessionService.submitFeedback(sessionId, feedback(qaId, null, null));
        assertThat(jdbcTemplate.queryForObject(feedback, String.class)).isNull();

        // Both the wrong session of the same owner and the right session for another user give
        // NotFoundException.
        assertThatThrownBy(() -> sessionService.submitFeedback(otherSessionId, feedback(qaId, QaFeedbackType.LIKE,
                null))).isInstanceOf(NotFoundException.class);
        signIn(8L);
        assertThatThrownBy(() -> sessionService.submitFeedback(sessionId, feedback(qaId, QaFeedbackType.LIKE,
                null))).isInstanceOf(NotFoundException.class);
    }

    private static SubmitQaFeedbackParam feedback(Long qaId, QaFeedbackType type, String reason) {
        SubmitQaFeedbackParam param = new SubmitQaFeedbackParam();
        param.setQaId(qaId);
        param.setType(type);
        param.setDislikeReason(reason);
        return param;
    }
}
