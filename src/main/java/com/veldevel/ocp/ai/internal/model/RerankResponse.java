package com.veldevel.ocp.ai.internal.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/**
 * The rerank service's reply; message holds the error text of a failed call.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class RerankResponse {

    private Output output;

    private Usage usage;

    private String message;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Output {

        private List<Result> results;
    }

    /**
     * index points into the documents of the request.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Result {

        private Integer index;

        @JsonProperty("relevance_score")
        private Double relevanceScore;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Usage {

        @JsonProperty("total_tokens")
        private Integer totalTokens;
    }
}
