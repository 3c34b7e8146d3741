/*
 * Probes a rerank endpoint by sending a tiny fixed query and two documents through a Reranker
 * built from the base URL, API key and model name. Success means only that the call returned
 * without throwing; the response itself is just logged.
 */
package com.veldevel.ocp.ai.internal.checker;

import com.veldevel.ocp.ai.internal.model.RerankRequest;
import com.veldevel.ocp.ai.internal.model.RerankResponse;
import com.veldevel.ocp.ai.internal.reranker.Reranker;
import com.veldevel.ocp.ai.internal.reranker.RerankerFactory;

import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RerankModelChecker extends ModelChecker {

    private static final String CHECK_QUERY = "who";
    private static final List<String> CHECK_DOCS = Arrays.asList("name", "age");
    private final Reranker reranker;
    private final String model;

    public RerankModelChecker(String baseUrl, String apiKey, String model) {
        // This checker has no OpenAiModelConfig or OpenAiApi, so both inherited getters return
        // null here; check() uses only the reranker and model name below.
        super(null, null);
        this.model = model;
        this.reranker = RerankerFactory.newReranker(baseUrl, apiKey, model);
    }

    @Override
    public boolean check() {
        RerankRequest request = new RerankRequest();
        request.setModel(model);
        request.setInput(RerankRequest.Input.builder().query(CHECK_QUERY).documents(CHECK_DOCS).build());
        // topN 2 matches the two probe documents, and documents are not echoed back in the
        // response.
        request.setParameters(RerankRequest.Parameters.builder()
                .topN(2).returnDocuments(false).build());
        try {
            RerankResponse response = reranker.rerank(request);
            log.info("Check rerank model {} success, response:{}", model, response);
            return true;
        } catch (Exception ex) {
            log.warn("Check rerank model {} failed", model, ex);
            return false;
        }
    }
}
