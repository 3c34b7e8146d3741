package com.veldevel.ocp.ai.internal.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The retrieved chunk texts and their documents' ids, in rank order. usedTokens stays null when
 * nothing was reranked.
 */
@Data
public class HybridSearchDocResult {

    private String query;

    private List<String> documents = new ArrayList<>();

    private List<Long> referenceDocIds = new ArrayList<>();

    private Integer usedTokens;
}
