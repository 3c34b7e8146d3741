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

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Sinks;

@Slf4j
public class RejectAnswerNode implements NodeAction {

    private static final String REJECT_I18N_KEY = "ocp.ai.assistant.reject.answer.content";

    @Override
    public Map<String, Object> apply(OverAllState overAllState) throws Exception {
        long beginTime = System.currentTimeMillis();
        I18nService i18nService = BeanUtils.getBean(I18nService.class);
        Sinks.Many<ServerSentEvent<String>> emitter = WorkflowUtils.getServerEventEmitter(overAllState);
        RagContext context = WorkflowUtils.getStateVal(overAllState, "workflow_context", RagContext.class);
        String rejectAnswer = i18nService.getMessage(REJECT_I18N_KEY, context.getLocale());

        String finalAnswer =
                i18nService.getMessage(Stage.FINAL_ANSWER.getI18nKey(), context.getLocale());
        TaskStart taskStart = TaskStart.builder().type(Stage.FINAL_ANSWER).desc(finalAnswer).build();
        emitter.tryEmitNext(WorkflowUtils.buildServerEvent(Event.TASK_START, taskStart));

        WorkflowUtils.sentMessage(emitter, Stage.FINAL_ANSWER, rejectAnswer);

        TaskEnd taskEnd = TaskEnd.builder().type(Stage.FINAL_ANSWER).result(rejectAnswer).build();
        emitter.tryEmitNext(WorkflowUtils.buildServerEvent(Event.TASK_END, taskEnd));
        context.appendFinalAnswer(rejectAnswer);
        context.addCostMills(System.currentTimeMillis() - beginTime);
        return overAllState.data();
    }
}
