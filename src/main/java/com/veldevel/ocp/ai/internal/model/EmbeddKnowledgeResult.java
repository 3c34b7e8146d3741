/*
 * Collects per-knowledge outcomes of an embedding run, by name.
 */
package com.veldevel.ocp.ai.internal.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Names of the knowledge embedded and of the knowledge that failed.
 */
@Data
@Builder
public class EmbeddKnowledgeResult {

    /**
     * Builder.Default keeps both lists non-null when built, so the add methods can append without
     * checks.
     */
    @Builder.Default
    private List<String> successKnowledgeList = new ArrayList<>();

    @Builder.Default
    private List<String> failedKnowledgeList = new ArrayList<>();

    public void addSuccessKnowledge(String knowledgeName) {
        successKnowledgeList.add(knowledgeName);
    }

    public void addFailedKnowledge(String knowledgeName) {
        failedKnowledgeList.add(knowledgeName);
    }

    /**
     * True when nothing failed, including when nothing was recorded at all.
     */
    public boolean isSuccess() {
        return failedKnowledgeList.isEmpty();
    }
}
