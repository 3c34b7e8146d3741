/*
 * Produces the final answer by streaming a chat completion and pushing each text chunk to the
 * client as it arrives. It reads the RagContext from the "workflow_context" state key and sends a
 * FINAL_ANSWER task start event on the server-sent-event sink. The prompt is built from the
 * earlier messages, the FINAL_ANSWER system template filled with the retrieved documents and the
 * user's language, and the rewritten query. Each chunk is also appended to the context's final
 * answer and its tokens are added to the context. After the stream completes, a task end event is
 * sent and the elapsed time is recorded.
 */
package com.veldevel.ocp.ai.internal.graph;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.veldevel.ocp.ai.internal.component.PromptTemplateManager;
import com.veldevel.ocp.ai.internal.helper.WorkflowUtils;
import com.veldevel.ocp.ai.internal.model.RagContext;
import com.veldevel.ocp.ai.internal.model.event.Event;
import com.veldevel.ocp.ai.internal.model.event.Stage;
import com.veldevel.ocp.ai.internal.model.event.TaskEnd;
import com.veldevel.ocp.ai.internal.model.event.TaskStart;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.model.Generation;
import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Sinks;

@Slf4j
public class FinalAnswerNode implements NodeAction {

    @Override
    public Map<String, Object> apply(OverAllState overAllState) throws Exception {
        long beginTime = System.currentTimeMillis();
        I18nService i18nService = BeanUtils.getBean(I18nService.class);
        Sinks.Many<ServerSentEvent<String>> emitter = WorkflowUtils.getServerEventEmitter(overAllState);
        RagContext context = WorkflowUtils.getStateVal(overAllState, "workflow_context", RagContext.class);
        ChatClient chatClient = WorkflowUtils.getChatClient(overAllState);
        PromptTemplateManager promptTemplateManager = BeanUtils.getBean(PromptTemplateManager.class);

        // The task description is localised with the context locale before it goes into the start
        // event.
        String finalAnswer = i18nService.getMessage(Stage.FINAL_ANSWER.getI18nKey(), context.getLocale());
        TaskStart taskStart = TaskStart.builder().type(Stage.FINAL_ANSWER).desc(finalAnswer).build();
        emitter.tryEmitNext(WorkflowUtils.buildServerEvent(Event.TASK_START, taskStart));

        String finalAnswerPrompt = promptTemplateManager.getPromptTemplate("FINAL_ANSWER");
        // Map.of rejects null values, so missing retrieved documents become an empty string
        // instead of failing the prompt.
        String documents = context.getRetrievedDocuments() != null ? context.getRetrievedDocuments() : "";

        // The locale parameter is the user's language name rendered in Chinese; for example, a
        // French locale yields the Chinese word for French.
        Consumer<ChatClient.PromptSystemSpec> specConsumer =
                spec -> spec.text(finalAnswerPrompt)
                        .params(Map.of("documents", documents, "locale", context.getLocale().getDisplayLanguage(Locale.CHINESE)));
        ChatClient.StreamResponseSpec responseSpec = chatClient.prompt()
                .messages(context.getMessages())
                .system(specConsumer)
                .user(context.getRewriteQuery())
                .stream();

        //noinspection DataFlowIssue
        responseSpec.chatResponse()
                .doOnNext(chatResponse -> {
                    // Chunks without a generation, or with empty text, are skipped entirely, so
                    // they add neither output nor tokens.
                    Generation result = chatResponse.getResult();
                    if (result == null) {
                        log.warn("Received empty response, just skip");
                        return;
                    }
                    AssistantMessage output = result.getOutput();
                    if (StringUtils.isEmpty(output.getText())) {
                        return;
                    }
                    // directly push to frontend
                    WorkflowUtils.sentMessage(emitter, Stage.FINAL_ANSWER, output.getText());
                    context.addTokens(WorkflowUtils.computeUsedTokens(chatResponse));
                    context.appendFinalAnswer(output.getText());
                }).blockLast();

        // The blockLast call above waits for the whole stream, so the task end event follows every
        // chunk and the measured cost includes generation time.
        TaskEnd taskEnd = TaskEnd.builder().type(Stage.FINAL_ANSWER).build();
        emitter.tryEmitNext(WorkflowUtils.buildServerEvent(Event.TASK_END, taskEnd));

        context.addCostMills(System.currentTimeMillis() - beginTime);
        return overAllState.data();
    }

}
