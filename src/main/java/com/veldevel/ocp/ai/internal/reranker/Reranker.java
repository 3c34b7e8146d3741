/*
 * Contract for reranking: takes a rerank request and returns the rerank response.
 */
package com.veldevel.ocp.ai.internal.reranker;

import com.veldevel.ocp.ai.internal.model.RerankRequest;
import com.veldevel.ocp.ai.internal.model.RerankResponse;

public interface Reranker {
    RerankResponse rerank(RerankRequest request);
}
