/*
 * Retrieves knowledge-base chunks for a query. documentSearch runs a plain full-text search and
 * fills in document titles. hybridSearch resolves an embedder and an optional reranker, falling
 * back to the system models, then embeds the query and merges vector and full-text hits. It
 * optionally reranks them and returns the chunk contents plus the distinct source document ids. A
 * missing embedder or a failed embedding throws, while failures during retrieval or reranking are
 * logged and lead to partial results.
 */
package com.veldevel.ocp.ai.internal.component;

import com.veldevel.ocp.ai.dao.AiKnowledgeDaoManager;
import com.veldevel.ocp.ai.internal.embedder.Embedder;
import com.veldevel.ocp.ai.internal.model.HybridSearchDocRequest;
import com.veldevel.ocp.ai.internal.model.HybridSearchDocResult;
import com.veldevel.ocp.ai.internal.model.RerankRequest;
import com.veldevel.ocp.ai.internal.model.RerankResponse;
import com.veldevel.ocp.ai.internal.reranker.Reranker;
import com.veldevel.ocp.ai.model.DocChunkInfo;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeDocChunkEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeDocEntity;
import com.veldevel.ocp.core.property.AiPropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
@AllArgsConstructor
public class DocumentSearchManager {

    private final AiKnowledgeDaoManager aiKnowledgeDaoManager;
    private final AiPropertyManager aiPropertyManager;
    private final AiKnowledgeDaoManager knowledgeDaoManager;
    private final AiModelClientFactory modelClientFactory;

    public List<DocChunkInfo> documentSearch(String query) {
        // Caps the number of chunks the full-text search returns.
        Integer docCount = aiPropertyManager.getMaxRetrieveDocCount();
        List<KnowledgeDocChunkEntity> chunks = aiKnowledgeDaoManager.fulltextSearch(query, docCount);
        List<DocChunkInfo> chunkInfos = chunks.stream().map(DocChunkInfo::fromEntity).collect(Collectors.toList());
        Set<Long> docIds = chunkInfos.stream().map(chunk -> chunk.getMetadata().getDocId()).collect(Collectors.toSet());
        // Titles are fetched in one query for all distinct document ids and then attached to each
        // chunk; a chunk whose document is not returned gets a null name.
        Map<Long, String> docTitleMap = aiKnowledgeDaoManager.listDocumentsByIdIn(docIds)
                .stream()
                .collect(Collectors.toMap(KnowledgeDocEntity::getId, KnowledgeDocEntity::getTitle));
        chunkInfos.forEach(chunk -> chunk.getMetadata().setDocName(docTitleMap.get(chunk.getMetadata().getDocId())));
        return chunkInfos;
    }

    public HybridSearchDocResult hybridSearch(HybridSearchDocRequest request) {
        Embedder embedder = request.getEmbedder();
        // A request-supplied embedder takes priority; otherwise the system embedding model is
        // used, and having neither is an error.
        if (embedder == null) {
            embedder = modelClientFactory.tryCreateSystemEmbedder();
        }
        ExceptionUtils.require(embedder != null, ErrorCodes.AI_ASSISTANT_SYSTEM_EMBEDDING_MODEL_NOT_SET);

        Reranker reranker = request.getReranker();
        // A missing reranker is allowed; the chunks then keep their search order.
        if (reranker == null) {
            reranker = modelClientFactory.tryCreateSystemReranker();
        }

        String vector;
        try {
            // Embeds the query at the same dimension count used for chunk vectors, so it can be
            // compared with them in the vector search.
            vector = embedder.embed(request.getQuery(), OcpConstant.CHUNK_VECTOR_DIMENSIONS);
        } catch (Exception ex) {
            log.warn("Embedding content failed", ex);
            // Embedding errors are rethrown as an unexpected exception carrying the original
            // message, unlike the retrieval errors further down, which are logged and swallowed.
            throw new UnexpectedException(ErrorCodes.AI_ASSISTANT_EMBED_CONTENT_FAILED, ex.getMessage());
        }

        return hybridSearch(reranker, request.getQuery(), vector, request.getKnowledgeIdList());
    }

    private HybridSearchDocResult hybridSearch(
            Reranker reranker, String query, String vector, List<Long> knowledgeIdList) {
        Integer vectorTopK = aiPropertyManager.getVectorSearchTopK();
        Integer fulltextTopK = aiPropertyManager.getFulltextSearchTopK();
        HybridSearchDocResult hybridSearchResult = new HybridSearchDocResult();
        hybridSearchResult.setQuery(query);
        // Both searches are filtered by knowledgeIdList; null searches all knowledge.
        try {
            // Vector hits come first and full-text hits are appended after them, so with both
            // top-K values at 5 the list holds up to 10 chunks in that order.
            List<DocChunkInfo> chunks = knowledgeDaoManager.vectorSearch(knowledgeIdList, vector, vectorTopK)
                    .stream()
                    .map(DocChunkInfo::fromEntity)
                    .collect(Collectors.toList());
            chunks.addAll(knowledgeDaoManager.fulltextSearch(knowledgeIdList, query, fulltextTopK)
                    .stream()
                    .map(DocChunkInfo::fromEntity)
                    .toList());
            if (reranker != null) {
                chunks = rerank(reranker, query, chunks, hybridSearchResult);
            }
            // Documents are the chunk contents in final order, which is the reranked order when
            // reranking succeeded.
            hybridSearchResult.setDocuments(chunks.stream().map(DocChunkInfo::getContent).toList());
            // distinct keeps the first-seen order of document ids; for example, chunks from docs
            // 7, 3, 7 give [7, 3].
            List<Long> docIdList = chunks.stream().map(doc -> doc.getMetadata().getDocId()).distinct().toList();
            hybridSearchResult.setReferenceDocIds(docIdList);
        } catch (Exception ex) {
            // On any failure the result keeps only the query, with documents and reference ids
            // left unset, and the caller still receives it.
            log.warn("Retrieve document for query {} failed, skip this query", query, ex);
        }
        log.debug("Retrieve document result:{}", hybridSearchResult);
        return hybridSearchResult;
    }


    private List<DocChunkInfo> rerank(
            Reranker reranker, String query, List<DocChunkInfo> chunks, HybridSearchDocResult searchDocResult) {
        // Sent as topN, this caps how many ranked results come back, and only the chunks those
        // results point to are kept.
        Integer topK = aiPropertyManager.getRerankDocumentTopK();
        List<String> chunkContents = chunks.stream().map(DocChunkInfo::getContent).toList();
        log.info("Rerank content for query:{}", query);
        RerankRequest rerankRequest = new RerankRequest();
        rerankRequest.setInput(RerankRequest.Input.builder().query(query).documents(chunkContents).build());
        rerankRequest.setParameters(RerankRequest.Parameters.builder()
                .returnDocuments(false)
                .topN(topK)
                .build());
        RerankResponse rerankResponse;
        try {
            rerankResponse = reranker.rerank(rerankRequest);
        } catch (Exception ex) {
            // A rerank failure falls back to the merged list in search order instead of failing
            // the whole search.
            log.warn("Rerank chunk failed, use original chunks set. query:{}", query, ex);
            return chunks;
        }

        List<RerankResponse.Result> results = rerankResponse.getOutput().getResults();
        log.info("Rerank content for query:{} success", query);
        // Result indexes point into the original chunk list
        List<DocChunkInfo> rerankChunks = new ArrayList<>();
        // Each result index selects the chunk at that position in the input list, so the output
        // follows the reranker's order; for example, indexes [4, 0] yield chunk 4 and then chunk
        // 0.
        results.forEach(result -> rerankChunks.add(chunks.get(result.getIndex().intValue())));
        // Token usage is recorded only when reranking succeeds.
        searchDocResult.setUsedTokens(rerankResponse.getUsage().getTotalTokens());
        return rerankChunks;
    }
}
