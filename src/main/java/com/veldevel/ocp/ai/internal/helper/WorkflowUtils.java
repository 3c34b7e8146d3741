package com.veldevel.ocp.ai.internal.helper;

import com.alibaba.cloud.ai.graph.CompiledGraph;
import com.alibaba.cloud.ai.graph.NodeOutput;
import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.StateGraph;
import com.veldevel.ocp.ai.internal.model.HybridSearchDocResult;
import com.veldevel.ocp.ai.internal.model.event.Event;
import com.veldevel.ocp.ai.internal.model.event.EventData;
import com.veldevel.ocp.ai.internal.model.event.MessageContent;
import com.veldevel.ocp.ai.internal.model.event.Stage;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.metadata.ChatGenerationMetadata;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Sinks;

@Slf4j
public class WorkflowUtils {

    public static Sinks.Many<ServerSentEvent<String>> getServerEventEmitter(OverAllState state) {
        WorkflowRuntime runtime = getRuntime(state);
        return runtime == null ? null : runtime.getSink();
    }

    public static ChatClient getChatClient(OverAllState state) {
        WorkflowRuntime runtime = getRuntime(state);
        return runtime == null ? null : runtime.getChatClient();
    }

    public static <T> T getStateVal(OverAllState state, String key, Class<T> type) {
        return state.value(key, type).orElse(null);
    }

    // The state only carries the runtime id; the runtime itself lives in the registry bean.
    private static WorkflowRuntime getRuntime(OverAllState state) {
        String runtimeId = state.value("runtime_id", String.class).orElse(null);
        if (runtimeId == null) {
            return null;
        }
        return BeanUtils.getBean(WorkflowRuntimeRegistry.class).get(runtimeId);
    }

    public static void handleNodeOutput(NodeOutput output) {
        log.info("Node {} execute success", output.node());
    }

    public static ServerSentEvent<String> buildServerEvent(Event event, EventData eventData) {
        ServerSentEvent.Builder<String> builder = ServerSentEvent.builder();
        builder.event(event.getValue());
        return builder.data(JsonUtils.toJsonString(eventData)).build();
    }

    public static String generateTalkHistory(List<Message> history) {
        StringBuilder sb = new StringBuilder();
        for (Message message : history) {
            if (message instanceof UserMessage) {
                sb.append("User:").append(message.getText()).append("\n");
            }

            if (message instanceof AssistantMessage) {
                sb.append("Assistant:").append(message.getText()).append("\n");
            }
        }
        return sb.toString();
    }

    public static Integer computeUsedTokens(ChatResponse response) {
        List<Generation> results = response.getResults();
        int totalTokens = 0;
        for (Generation generation : results) {
            ChatGenerationMetadata metadata = generation.getMetadata();
            Integer usedTokens = metadata.get("total_tokens");
            if (usedTokens != null) {
                totalTokens += usedTokens;
            }
        }
        return totalTokens;
    }

    public static void sentMessage(Sinks.Many<ServerSentEvent<String>> emitter, Stage stage, String content) {
        MessageContent messageContent = MessageContent.builder().type(stage).content(content).build();
        emitter.tryEmitNext(WorkflowUtils.buildServerEvent(Event.MESSAGE, messageContent));
    }

    public static String generateDocuments(HybridSearchDocResult result) {
        StringBuilder sb = new StringBuilder();
        result.getDocuments().forEach(doc -> sb.append(doc).append("\n\n"));
        return sb.toString();
    }

    public static CompiledGraph compileGraph(StateGraph stateGraph,
                                             Sinks.Many<ServerSentEvent<String>> sink) {
        try {
            return stateGraph.compile();
        } catch (Exception ex) {
            log.warn("State graph compile error", ex);
            com.veldevel.ocp.ai.internal.model.event.Error error =
                    com.veldevel.ocp.ai.internal.model.event.Error.builder().errorMessage("Compile graph error").build();
            sink.tryEmitNext(buildServerEvent(Event.ERROR, error));
            sink.tryEmitComplete();
            throw new UnexpectedException(ErrorCodes.COMMON_RAG_ERROR, ex.getMessage(), ex.getMessage());
        }
    }
}
