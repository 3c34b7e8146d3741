/*
 * Builds the Spring beans for the AI assistant: a pooled blocking HTTP client wrapped in a
 * RestTemplate, a pooled non-blocking HTTP client exposed as a reactive connector, a
 * StringTemplate renderer, three thread pools and the RAG state graph. Every pool size and timeout
 * comes from a property with a default, injected into fields before the bean methods use them. The
 * nested configuration wires the graph: each run passes chat_start and intention classification,
 * then takes either the rejection branch or the retrieval-and-answer chain. Both branches join at
 * chat_end, so the answer is recorded on either path.
 */
package com.veldevel.ocp.ai.internal.configuration;

import com.alibaba.cloud.ai.graph.KeyStrategy;
import com.alibaba.cloud.ai.graph.StateGraph;
import com.alibaba.cloud.ai.graph.action.AsyncEdgeAction;
import com.alibaba.cloud.ai.graph.action.AsyncNodeAction;
import com.alibaba.cloud.ai.graph.exception.GraphStateException;
import com.alibaba.cloud.ai.graph.state.strategy.ReplaceStrategy;
import com.veldevel.ocp.ai.constant.IntentionType;
import com.veldevel.ocp.ai.internal.graph.AnswerRecordNode;
import com.veldevel.ocp.ai.internal.graph.ChatEndNode;
import com.veldevel.ocp.ai.internal.graph.ChatStartNode;
import com.veldevel.ocp.ai.internal.graph.ComponentRecognitionNode;
import com.veldevel.ocp.ai.internal.graph.DocumentRetrievalNode;
import com.veldevel.ocp.ai.internal.graph.FinalAnswerNode;
import com.veldevel.ocp.ai.internal.graph.IntentionClassifierNode;
import com.veldevel.ocp.ai.internal.graph.IntentionDispatcher;
import com.veldevel.ocp.ai.internal.graph.ReferenceDocumentNode;
import com.veldevel.ocp.ai.internal.graph.RejectAnswerNode;
import com.veldevel.ocp.ai.internal.graph.RelatedQuestionAnalysisNode;
import com.veldevel.ocp.ai.internal.graph.RelatedQuestionNode;
import com.veldevel.ocp.common.concurrency.NamedThreadFactory;
import com.veldevel.ocp.core.thread.ThreadPoolManager;
import com.veldevel.ocp.core.thread.model.TaskExecutorConfig;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.async.HttpAsyncClients;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManager;
import org.apache.hc.core5.reactor.IOReactorConfig;
import org.apache.hc.core5.util.Timeout;
import org.springframework.ai.template.TemplateRenderer;
import org.springframework.ai.template.st.StTemplateRenderer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskExecutor;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.reactive.ClientHttpConnector;
import org.springframework.http.client.reactive.HttpComponentsClientHttpConnector;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.task.DelegatingSecurityContextAsyncTaskExecutor;
import org.springframework.web.client.RestTemplate;

@Configuration
public class AiAssistantBeanConfiguration {

    /**
     * Total cap for the blocking pool across all hosts; the per-route cap below limits how many of
     * these may target one host at once (by default 10 of 200).
     */
    @Value("${ocp.ai.assistant.sync.http.client.max-connections:200}")
    private Integer syncHttpClientMaxConnections;

    @Value("${ocp.ai.assistant.sync.http.client.max-connections-per-route:10}")
    private Integer syncHttpClientMaxConnectionsPerRoute;

    /**
     * Seconds a caller waits to lease a pooled connection; with the per-route cap of 10 reached,
     * an 11th concurrent call to the same host waits up to 5 s and then fails.
     */
    @Value("${ocp.ai.assistant.sync.http.client.connection.request-timeout-seconds:5}")
    private Long syncHttpClientConnectionRequestTimeout;

    /**
     * Seconds the blocking client waits for a response once the request is sent.
     */
    @Value("${ocp.ai.assistant.sync.http.client.response-timeout-seconds:60}")
    private Long syncHttpClientResponseTimeout;

    @Value("${ocp.ai.assistant.async.http.client.max-connections:200}")
    private Integer asyncHttpClientMaxConnections;

    @Value("${ocp.ai.assistant.async.http.client.max-connections-per-route:10}")
    private Integer asyncHttpClientMaxConnectionsPerRoute;

    @Value("${ocp.ai.assistant.async.http.client.connection.request-timeout-seconds:5}")
    private Long asyncHttpClientConnectionRequestTimeout;

    /**
     * The async client waits up to 120 s for a response by default, twice the blocking client's
     * default.
     */
    @Value("${ocp.ai.assistant.async.http.client.response-timeout-seconds:120}")
    private Long asyncHttpClientResponseTimeout;

    /**
     * Number of I/O reactor threads for the async client; they are named through the thread
     * factory set on the client builder.
     */
    @Value("${ocp.ai.assistant.async.http.client.io-thread-count:16}")
    private Integer asyncHttpClientIoThreadCount;

    /**
     * Socket inactivity timeout applied by the I/O reactor, separate from the per-request response
     * timeout above.
     */
    @Value("${ocp.ai.assistant.async.http.client.socket-timeout-seconds:120}")
    private Long asyncHttpClientSocketTimeout;

    @Bean(name = "aiRestTemplate")
    public RestTemplate aiRestTemplate() {
        // Blocking client: each RestTemplate call leases a connection from this pool, so the
        // connection-request and response timeouts bound how long a call can block.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(syncHttpClientMaxConnections);
        connectionManager.setDefaultMaxPerRoute(syncHttpClientMaxConnectionsPerRoute);
        RequestConfig requestConfig = RequestConfig.custom()
            .setConnectionRequestTimeout(Timeout.of(Duration.ofSeconds(syncHttpClientConnectionRequestTimeout)))
            .setResponseTimeout(Timeout.of(Duration.ofSeconds(syncHttpClientResponseTimeout)))
            .build();
        CloseableHttpClient httpClient = HttpClients.custom()
            .setConnectionManager(connectionManager)
            .setDefaultRequestConfig(requestConfig)
            .build();
        // Spring's request factory adapts the HttpClient 5 client to RestTemplate, so every
        // request made through this template shares the pool configured above.
        return new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClient));
    }

    @Bean(name = "aiClientHttpConnector")
    public ClientHttpConnector aiClientHttpConnector() {
        // Non-blocking counterpart for reactive WebClient use, with its own pool, timeouts and I/O
        // threads, independent of the blocking client.
        PoolingAsyncClientConnectionManager connectionManager = new PoolingAsyncClientConnectionManager();
        connectionManager.setMaxTotal(asyncHttpClientMaxConnections);
        connectionManager.setDefaultMaxPerRoute(asyncHttpClientMaxConnectionsPerRoute);
        RequestConfig requestConfig = RequestConfig.custom()
            .setConnectionRequestTimeout(
                Timeout.of(Duration.ofSeconds(asyncHttpClientConnectionRequestTimeout)))
            .setResponseTimeout(
                Timeout.of(Duration.ofSeconds(asyncHttpClientResponseTimeout)))
            .build();
        // The socket timeout and I/O thread count belong to the reactor rather than to
        // RequestConfig, so they are set here.
        IOReactorConfig ioReactorConfig = IOReactorConfig.custom()
            .setSoTimeout(Timeout.ofSeconds(asyncHttpClientSocketTimeout))
            .setIoThreadCount(asyncHttpClientIoThreadCount)
            .build();
        CloseableHttpAsyncClient httpClient = HttpAsyncClients.custom()
            .setConnectionManager(connectionManager)
            .setDefaultRequestConfig(requestConfig)
            .setIOReactorConfig(ioReactorConfig)
            .setThreadFactory(new NamedThreadFactory("ai-assistant-async-io-thread"))
            .build();
        return new HttpComponentsClientHttpConnector(httpClient);
    }

    @Bean
    public TemplateRenderer templateRenderer() {
        // Templates delimit variables as $name$ instead of the default braces, so literal braces
        // in template text are left as they are.
        return StTemplateRenderer.builder().startDelimiterToken('$').endDelimiterToken('$').build();
    }

    /**
     * Holds the thread pools and the graph definition, built from the shared ThreadPoolManager.
     */
    @Configuration
    public static class AgentWorkflowConfiguration {
        @Autowired
        private ThreadPoolManager threadPoolManager;

        /**
         * Workflow pool defaults: 36 core threads, up to 200 threads, and a queue of 100 tasks.
         */
        @Value("${ocp.ai.agent.workflow.thread.pool.core-pool-size:36}")
        private Integer corePoolSize;

        @Value("${ocp.ai.agent.workflow.thread.pool.max-pool-size:200}")
        private Integer maximumPoolSize;

        @Value("${ocp.ai.agent.workflow.thread.pool.block-queue-size:100}")
        private Integer blockQueueSize;

        /**
         * One size shared by both knowledge executors; each is built with core and max equal to
         * it, so each is a fixed pool of 8 threads by default.
         */
        @Value("${ocp.ai.knowledge.thread.pool.size:8}")
        private Integer knowledgePoolSize;

        @Bean("workflowExecutor")
        public TaskExecutor workflowExecutor() {
            TaskExecutorConfig config = TaskExecutorConfig.builder()
                .name("ai-assistant-workflow")
                .corePoolSize(corePoolSize)
                .maxPoolSize(maximumPoolSize)
                .keepAliveSeconds(10 * 60)
                .queueCapacity(blockQueueSize)
                .build();
            ThreadPoolTaskExecutor executor = threadPoolManager.newTaskExecutor(config);
            // Because an explicit context is passed, every task runs with the security context
            // current when this bean was created, not the context of the thread that submits the
            // task.
            return new DelegatingSecurityContextAsyncTaskExecutor(executor, SecurityContextHolder.getContext());
        }

        @Bean("knowledgeDocSplitExecutor")
        public ThreadPoolTaskExecutor knowledgeDocSplitExecutor() {
            return threadPoolManager.newTaskExecutor(knowledgeExecutorConfig("ai-knowledge-doc-split"));
        }

        @Bean("knowledgeDocEmbeddingExecutor")
        public ThreadPoolTaskExecutor knowledgeDocEmbeddingExecutor() {
            return threadPoolManager.newTaskExecutor(knowledgeExecutorConfig("ai-knowledge-doc-embedding"));
        }

        /**
         * Shared settings for the split and embedding pools, differing only by thread name: fixed
         * size, 60 s keep-alive and a queue of 1000 tasks.
         */
        private TaskExecutorConfig knowledgeExecutorConfig(String name) {
            return TaskExecutorConfig.builder().name(name).corePoolSize(knowledgePoolSize)
                .maxPoolSize(knowledgePoolSize).keepAliveSeconds(60).queueCapacity(1000).build();
        }

        @Bean
        public StateGraph ragWorkflow() throws GraphStateException {
            // The key strategies make a node's write to each listed key overwrite the previous
            // value instead of merging with it.
            StateGraph stateGraph = new StateGraph("Ai Assistant RAG", () -> {
                Map<String, KeyStrategy> keyStrategyMap = new HashMap<>();
                keyStrategyMap.put("runtime_id", new ReplaceStrategy());
                keyStrategyMap.put("workflow_context", new ReplaceStrategy());
                keyStrategyMap.put("intention", new ReplaceStrategy());
                keyStrategyMap.put("recognition_components", new ReplaceStrategy());
                return keyStrategyMap;
            });

            // Each node is wrapped with node_async so a synchronous node fits the graph's async
            // API; the string names are referenced by the edges below, so a rename must change
            // both places.
            stateGraph.addNode("chat_start", AsyncNodeAction.node_async(new ChatStartNode()));
            stateGraph.addNode("intention_classifier", AsyncNodeAction.node_async(new IntentionClassifierNode()));
            stateGraph.addNode("component_classifier", AsyncNodeAction.node_async(new ComponentRecognitionNode()));
            stateGraph.addNode("reject_answer", AsyncNodeAction.node_async(new RejectAnswerNode()));
            stateGraph.addNode("document_retrieval", AsyncNodeAction.node_async(new DocumentRetrievalNode()));
            stateGraph.addNode("related_question_analysis",
                AsyncNodeAction.node_async(new RelatedQuestionAnalysisNode()));
            stateGraph.addNode("final_answer", AsyncNodeAction.node_async(new FinalAnswerNode()));
            stateGraph.addNode("reference_doc", AsyncNodeAction.node_async(new ReferenceDocumentNode()));
            stateGraph.addNode("related_question", AsyncNodeAction.node_async(new RelatedQuestionNode()));
            stateGraph.addNode("chat_end", AsyncNodeAction.node_async(new ChatEndNode()));
            stateGraph.addNode("answer_record", AsyncNodeAction.node_async(new AnswerRecordNode()));

            stateGraph.addEdge(StateGraph.START, "chat_start");
            stateGraph.addEdge("chat_start", "intention_classifier");
            // IntentionDispatcher returns an intention value that this map turns into the next
            // node: OB_QUESTION goes to component_classifier, while SMALL_TALK and UNKNOWN both go
            // to reject_answer.
            stateGraph.addConditionalEdges(
                "intention_classifier",
                AsyncEdgeAction.edge_async(new IntentionDispatcher()),
                Map.of(IntentionType.OB_QUESTION.getValue(), "component_classifier",
                    IntentionType.SMALL_TALK.getValue(), "reject_answer",
                    IntentionType.UNKNOWN.getValue(), "reject_answer")
            );
            // The rejection branch skips retrieval and answer generation and goes straight to
            // chat_end, so answer_record still runs for it.
            stateGraph.addEdge("reject_answer", "chat_end");
            // Retrieval-and-answer chain: components are recognised, documents retrieved, related
            // questions analysed, the final answer produced, then reference documents and related
            // questions added before chat_end.
            stateGraph.addEdge("component_classifier", "document_retrieval");
            stateGraph.addEdge("document_retrieval", "related_question_analysis");
            stateGraph.addEdge("related_question_analysis", "final_answer");
            stateGraph.addEdge("final_answer", "reference_doc");
            stateGraph.addEdge("reference_doc", "related_question");
            stateGraph.addEdge("related_question", "chat_end");
            // Both branches meet at chat_end, and answer_record is the last node before END.
            stateGraph.addEdge("chat_end", "answer_record");
            stateGraph.addEdge("answer_record", StateGraph.END);
            return stateGraph;
        }
    }

}
