/*
 * Classifies the user's intention and rewrites the query by streaming a model answer that is
 * expected as three labelled lines: type, rewrite and thought. apply sends an INTENTION_CLASSIFIER
 * task start event, then prompts with the earlier messages, the classifier template and the
 * original query. handleClassifierResponse collects the streamed text and forwards only the part
 * after the thought label to the client. It then parses the collected text into a
 * ClassifierResult, falling back to OB_QUESTION and the original query. apply stores the rewrite,
 * tokens and cost in the RagContext, sends a task end event carrying the result, and returns the
 * intention value.
 */
package com.veldevel.ocp.ai.internal.graph;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.veldevel.ocp.ai.constant.IntentionType;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.model.Generation;
import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Sinks;

@Slf4j
public class IntentionClassifierNode implements NodeAction {

    @Override
    public Map<String, Object> apply(OverAllState overAllState) throws Exception {
        long beginTime = System.currentTimeMillis();
        I18nService i18nService = BeanUtils.getBean(I18nService.class);
        PromptTemplateManager promptTemplateManager = BeanUtils.getBean(PromptTemplateManager.class);

        Sinks.Many<ServerSentEvent<String>> emitter = WorkflowUtils.getServerEventEmitter(overAllState);
        RagContext context = WorkflowUtils.getStateVal(overAllState, "workflow_context", RagContext.class);
        ChatClient chatClient = WorkflowUtils.getChatClient(overAllState);

        // The description is localised with the context locale before it is sent.
        String taskDesc = i18nService.getMessage(Stage.INTENTION_CLASSIFIER.getI18nKey(), context.getLocale());
        TaskStart taskStart = TaskStart.builder()
                .type(Stage.INTENTION_CLASSIFIER)
                .desc(taskDesc)
                .build();
        emitter.tryEmitNext(WorkflowUtils.buildServerEvent(Event.TASK_START, taskStart));

        // The template gets only a locale parameter; the original query is the user message
        // because this node is what produces the rewrite.
        String intentionClassifier = promptTemplateManager.getPromptTemplate("INTENTION_CLASSIFIER");
        Consumer<ChatClient.PromptSystemSpec> specConsumer = spec -> spec.text(intentionClassifier).params(
                Map.of("locale", context.getLocale().getDisplayLanguage(Locale.CHINESE)));

        ChatClient.StreamResponseSpec responseSpec = chatClient.prompt()
                .messages(context.getMessages())
                .system(specConsumer)
                .user(context.getQuery())
                .stream();
        // This call blocks until the model finishes; the result always has a type set, and its
        // rewrite falls back to the query.
        ClassifierResult classifierResult = this.handleClassifierResponse(context.getQuery(), responseSpec, emitter);
        log.info("Intention classifier result: {}", classifierResult);

        // DocumentRetrievalNode and FinalAnswerNode use this rewrite as their query.
        context.setRewriteQuery(classifierResult.getRewrite());
        long costMills = System.currentTimeMillis() - beginTime;
        context.addTokens(classifierResult.getUsedTokens());
        context.addCostMills(costMills);

        TaskEnd taskEnd = TaskEnd.builder()
                .result(classifierResult)
                .usedTimeMs(costMills)
                .type(Stage.INTENTION_CLASSIFIER)
                .usedTokens(classifierResult.getUsedTokens())
                .build();
        emitter.tryEmitNext(WorkflowUtils.buildServerEvent(Event.TASK_END, taskEnd));
        // Only the intention key is returned, holding the type's value string; IntentionDispatcher
        // reads that key to choose the next edge.
        return Map.of("intention", classifierResult.getType().getValue());
    }

    private ClassifierResult handleClassifierResponse(String query, ChatClient.StreamResponseSpec responseSpec,
            Sinks.Many<ServerSentEvent<String>> emitter) {
        // answer accumulates the full raw output; the atomics let the lambda update a flag and a
        // counter, since captured locals must be effectively final.
        final StringBuilder answer = new StringBuilder();
        final AtomicBoolean arriveThought = new AtomicBoolean(false);
        final AtomicInteger usedTokens = new AtomicInteger(0);

        //noinspection DataFlowIssue
        responseSpec.chatResponse()
                .doOnNext(chatResponse -> {
                    Generation result = chatResponse.getResult();
                    if (result == null) {
                        log.warn("Received empty response, just skip");
                        return;
                    }
                    AssistantMessage output = result.getOutput();
                    if (StringUtils.isEmpty(output.getText())) {
                        return;
                    }

                    // Tokens are counted per non-empty chunk and summed.
                    usedTokens.addAndGet(WorkflowUtils.computeUsedTokens(chatResponse));
                    answer.append(output.getText());
                    // Text before the thought label, which holds the type and rewrite, is withheld
                    // from the client; once the label has appeared, each later chunk is forwarded
                    // as it is.
                    if (arriveThought.get()) {
                        WorkflowUtils.sentMessage(emitter, Stage.INTENTION_CLASSIFIER, output.getText());
                    } else {
                        int thoughtIdx;
                        // The label is searched in the whole buffer, so it is found even when
                        // split across chunks; with the buffer "rewrite: q\nthought: ok", the
                        // label starts at 11, arriveThought returns 19 and " ok" is sent.
                        if ((thoughtIdx = this.arriveThought(answer)) > 0) {
                            arriveThought.set(true);
                            WorkflowUtils.sentMessage(emitter, Stage.INTENTION_CLASSIFIER,
                                    answer.substring(thoughtIdx));
                        }
                    }

                }).blockLast();

        ClassifierResult result;
        // Any exception while parsing, such as an answer with fewer than three lines, replaces the
        // result with OB_QUESTION and the original query.
        try {
            result = ClassifierResult.fromAnswer(answer.toString());
            // A parsed answer with a null type or an empty rewrite is patched with those same
            // defaults.
            if (result.getType() == null) {
                result.setType(IntentionType.OB_QUESTION);
            }
            if (StringUtils.isEmpty(result.getRewrite())) {
                result.setRewrite(query);
            }
        } catch (Exception ex) {
            log.warn("Failed to parse llm answer to ClassifierResult, answer:{}, use default result", answer);
            result = ClassifierResult.builder().type(IntentionType.OB_QUESTION).rewrite(query).build();
        }
        // The token count is set on every path, including the fallback.
        result.setUsedTokens(usedTokens.get());
        return result;
    }

    /**
     * Returns the index just past the eight characters of "thought:", or -1 when the label is
     * absent; the caller treats only positive values as found.
     */
    private int arriveThought(StringBuilder answer) {
        int idx = answer.indexOf("thought:");
        return idx >= 0 ? idx + 8 : idx;
    }

    /**
     * Holds the parsed classifier output; Lombok generates accessors, both constructors and a
     * builder, and usedTokens is filled by the caller rather than by parsing.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    private static class ClassifierResult {

        private IntentionType type;

        private String rewrite;

        private String thought;

        private Integer usedTokens = 0;

        /**
         * Reads the first three lines in the order type, rewrite, thought, taking the trimmed text
         * after each label; for example, "type: x\nrewrite: y\nthought: z" gives rewrite "y" and
         * thought "z", and the type comes from IntentionType.fromValue.
         */
        public static ClassifierResult fromAnswer(String answer) {
            ClassifierResult result = new ClassifierResult();
            String[] split = answer.trim().split("\n");

            result.setType(IntentionType.fromValue(split[0].substring(split[0].indexOf("type:") + 5).trim()));
            result.setRewrite(split[1].substring(split[1].indexOf("rewrite:") + 8).trim());
            result.setThought(split[2].substring(split[2].indexOf("thought:") + 8).trim());
            return result;
        }
    }

}
