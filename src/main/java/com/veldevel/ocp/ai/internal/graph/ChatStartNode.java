/*
 * Graph node that opens the chat stream. It takes the server-event sink and the RagContext from
 * the graph state and checks that both are present. It then sends a CHAT_START event carrying the
 * session and query ids, so the client can tie later events to this query.
 */
package com.veldevel.ocp.ai.internal.graph;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.veldevel.ocp.ai.internal.helper.WorkflowUtils;
import com.veldevel.ocp.ai.internal.model.RagContext;
import com.veldevel.ocp.ai.internal.model.event.ChatStart;
import com.veldevel.ocp.ai.internal.model.event.Event;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Sinks;

@Slf4j
public class ChatStartNode implements NodeAction {
    @Override
    public Map<String, Object> apply(OverAllState state) throws Exception {
        Sinks.Many<ServerSentEvent<String>> emitter = WorkflowUtils.getServerEventEmitter(state);
        RagContext context = WorkflowUtils.getStateVal(state, "workflow_context", RagContext.class);

        // Both values are fetched before being checked, and they are not used until both checks
        // pass; a missing one stops the node with an illegal-argument error naming "runtime_id" or
        // "workflow_context".
        ExceptionUtils.require(emitter != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "runtime_id");
        ExceptionUtils.require(context != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "workflow_context");

        ChatStart chatStart = new ChatStart(context.getSessionId(), context.getQueryId());
        emitter.tryEmitNext(WorkflowUtils.buildServerEvent(Event.CHAT_START, chatStart));
        // The state is handed back unchanged.
        return state.data();
    }
}
