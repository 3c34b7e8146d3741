package com.veldevel.ocp.ai.internal.model;

import com.veldevel.ocp.ai.internal.embedder.Embedder;
import com.veldevel.ocp.ai.internal.reranker.Reranker;

import java.util.List;

import lombok.Data;

/**
 * A null embedder or reranker means the system model's is used.
 */
@Data
public class HybridSearchDocRequest {

    private Embedder embedder;

    private Reranker reranker;

    private String query;

    private List<Long> knowledgeIdList;
}
