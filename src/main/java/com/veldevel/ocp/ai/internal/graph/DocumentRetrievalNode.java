/*
 * Runs hybrid document search for the rewritten query over the knowledge bases selected in the
 * RagContext, which it reads from the "workflow_context" state key. searchDocuments builds an
 * embedder from the embedding model config and adds a reranker only when a rerank config is
 * present. apply records the search results in the context: the reference document ids, the tokens
 * used, the matched documents flattened into one text block, and the elapsed time. Unlike the
 * other nodes, it emits no client events, and it returns the full state data.
 */
package com.veldevel.ocp.ai.internal.graph;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.veldevel.ocp.ai.internal.component.AiModelClientFactory;
import com.veldevel.ocp.ai.internal.component.DocumentSearchManager;
import com.veldevel.ocp.ai.internal.embedder.Embedder;
import com.veldevel.ocp.ai.internal.helper.WorkflowUtils;
import com.veldevel.ocp.ai.internal.model.BasicKnowledge;
import com.veldevel.ocp.ai.internal.model.HybridSearchDocRequest;
import com.veldevel.ocp.ai.internal.model.HybridSearchDocResult;
import com.veldevel.ocp.ai.internal.model.OpenAiModelConfig;
import com.veldevel.ocp.ai.internal.model.RagContext;
import com.veldevel.ocp.ai.internal.reranker.Reranker;
import com.veldevel.ocp.ai.internal.reranker.RerankerFactory;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DocumentRetrievalNode implements NodeAction {

    @Override
    public Map<String, Object> apply(OverAllState overAllState) throws Exception {
        // The start time is taken before the search, so the cost added at the end covers
        // embedding, search and reranking.
        long beginTime = System.currentTimeMillis();
        RagContext context = WorkflowUtils.getStateVal(overAllState, "workflow_context", RagContext.class);

        HybridSearchDocResult searchDocResult = this.searchDocuments(context);
        log.info("Retrieve document success, reference doc size:{}", searchDocResult.getReferenceDocIds().size());
        // ReferenceDocumentNode later reads these ids through getReferenceDocIds to build the
        // reference list it sends to the client.
        context.addReferenceDoc(searchDocResult.getReferenceDocIds());
        context.addTokens(searchDocResult.getUsedTokens());

        // FinalAnswerNode passes this text to its system prompt as the documents parameter.
        String documents = WorkflowUtils.generateDocuments(searchDocResult);
        context.setRetrievedDocuments(documents);
        context.addCostMills(System.currentTimeMillis() - beginTime);
        return overAllState.data();
    }

    private HybridSearchDocResult searchDocuments(RagContext context) {
        log.info("Retrieve document, query:{}", context.getRewriteQuery());

        OpenAiModelConfig embeddingModelConfig = context.getEmbeddingModelConfig();
        AiModelClientFactory modelClientFactory = BeanUtils.getBean(AiModelClientFactory.class);
        DocumentSearchManager documentSearchManager = BeanUtils.getBean(DocumentSearchManager.class);


        Embedder embedder = modelClientFactory.createEmbedder(embeddingModelConfig);
        // The reranker stays null when no rerank model is configured, so the request then carries
        // no reranker.
        Reranker reranker = null;
        if (context.getRerankModelConfig() != null) {
            OpenAiModelConfig rerankModelConfig = context.getRerankModelConfig();
            reranker = RerankerFactory.newReranker(rerankModelConfig.getBaseUrl(), rerankModelConfig.getApiKey(),
                    rerankModelConfig.getName());

        }

        HybridSearchDocRequest request = new HybridSearchDocRequest();
        request.setEmbedder(embedder);
        request.setReranker(reranker);
        // The rewrite set by IntentionClassifierNode is searched, not the raw user query.
        request.setQuery(context.getRewriteQuery());
        // Each selected knowledge entry contributes only its id to the request.
        request.setKnowledgeIdList(
                context.getKnowledgeList()
                        .stream()
                        .map(BasicKnowledge::getKnowledgeId)
                        .toList()
        );
        return documentSearchManager.hybridSearch(request);
    }

}
