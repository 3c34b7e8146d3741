/*
 * Graph node that closes the chat stream. It builds a ChatEnd event from the total time and tokens
 * gathered in RagContext and sends it as CHAT_END. It then completes the sink, so it must run
 * after every node that emits events.
 */
package com.veldevel.ocp.ai.internal.graph;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.veldevel.ocp.ai.internal.helper.WorkflowUtils;
import com.veldevel.ocp.ai.internal.model.RagContext;
import com.veldevel.ocp.ai.internal.model.event.ChatEnd;
import com.veldevel.ocp.ai.internal.model.event.Event;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Sinks;

@Slf4j
public class ChatEndNode implements NodeAction {
    @Override
    public Map<String, Object> apply(OverAllState state) throws Exception {
        Sinks.Many<ServerSentEvent<String>> emitter = WorkflowUtils.getServerEventEmitter(state);
        RagContext context = WorkflowUtils.getStateVal(state, "workflow_context", RagContext.class);

        ChatEnd chatEnd = ChatEnd.builder()
            .usedTimeMs(context.getTotalCostMills())
            .usedToken(context.getTotalTokens())
            .build();

        log.info("Chat end info: {}", chatEnd);
        // tryEmitNext reports failure through its result instead of throwing, and that result is
        // not checked here.
        emitter.tryEmitNext(WorkflowUtils.buildServerEvent(Event.CHAT_END, chatEnd));

        // After completion the sink is terminated, so a later tryEmitNext on it is rejected and
        // the client sees the stream end.
        emitter.tryEmitComplete();
        return state.data();
    }
}
