package com.veldevel.ocp.ai.internal.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import lombok.Data;
import lombok.ToString;

import org.springframework.ai.chat.messages.Message;

/**
 * What the nodes of one chat's workflow share: the question and its history, the models to
 * search with, and what each node found, with the running totals of tokens and time.
 */
@Data
public class RagContext {

    private Long sessionId;

    private Long queryId;

    @ToString.Exclude
    private List<Message> messages = new ArrayList<>();

    private String query;

    private String rewriteQuery;

    private Locale locale;

    private OpenAiModelConfig embeddingModelConfig;

    private OpenAiModelConfig rerankModelConfig;

    private List<BasicKnowledge> knowledgeList = new ArrayList<>();

    @ToString.Exclude
    private String retrievedDocuments;

    @ToString.Exclude
    private CompletableFuture<List<String>> relatedQuestionsFuture;

    private List<Long> referenceDocIds = new ArrayList<>();

    private StringBuilder finalAnswer = new StringBuilder();

    private Integer totalTokens = 0;

    private Long totalCostMills = 0L;

    public void addTokens(Integer tokens) {
        totalTokens += tokens == null ? 0 : tokens;
    }

    public void addCostMills(long costMills) {
        totalCostMills += costMills;
    }

    public void appendFinalAnswer(String answer) {
        finalAnswer.append(answer);
    }

    public void addReferenceDoc(List<Long> docIds) {
        referenceDocIds.addAll(docIds);
    }
}
