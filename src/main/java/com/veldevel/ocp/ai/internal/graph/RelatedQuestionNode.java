package com.veldevel.ocp.ai.internal.graph;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.veldevel.ocp.ai.internal.helper.WorkflowUtils;
import com.veldevel.ocp.ai.internal.model.RagContext;
import com.veldevel.ocp.ai.internal.model.event.Event;
import com.veldevel.ocp.ai.internal.model.event.Stage;
import com.veldevel.ocp.ai.internal.model.event.TaskEnd;
import com.veldevel.ocp.ai.internal.model.event.TaskStart;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Sinks;

@Slf4j
public class RelatedQuestionNode implements NodeAction {

    private static final long FUTURE_TIMEOUT_SECONDS = 30;

    @Override
    public Map<String, Object> apply(OverAllState overAllState) throws Exception {
        long beginTime = System.currentTimeMillis();
        I18nService i18nService = BeanUtils.getBean(I18nService.class);
        Sinks.Many<ServerSentEvent<String>> emitter = WorkflowUtils.getServerEventEmitter(overAllState);
        RagContext context = WorkflowUtils.getStateVal(overAllState, "workflow_context", RagContext.class);

        String desc = i18nService.getMessage(Stage.RELATED_QUESTION.getI18nKey(), context.getLocale());
        TaskStart taskStart = TaskStart.builder().type(Stage.RELATED_QUESTION).desc(desc).build();
        emitter.tryEmitNext(WorkflowUtils.buildServerEvent(Event.TASK_START, taskStart));

        List<String> relatedQuestions = List.of();

        CompletableFuture<List<String>> future = context.getRelatedQuestionsFuture();
        if (future != null) {
            try {
                relatedQuestions = future.get(FUTURE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (Exception ex) {
                log.warn("Failed to get related questions from future", ex);
                relatedQuestions = List.of();
            }
        }

        TaskEnd relatedTaskEnd = TaskEnd.builder()
                .type(Stage.RELATED_QUESTION)
                .result(relatedQuestions)
                .build();
        emitter.tryEmitNext(WorkflowUtils.buildServerEvent(Event.TASK_END, relatedTaskEnd));

        context.addCostMills(System.currentTimeMillis() - beginTime);
        return overAllState.data();
    }
}
