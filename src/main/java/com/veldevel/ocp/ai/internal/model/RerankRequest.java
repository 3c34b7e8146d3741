/*
 * Request body for a rerank call: a model name, an Input holding the query and the candidate
 * documents, and Parameters that control the reply. The nested types have builders, while the
 * outer class is filled through Lombok setters.
 */
package com.veldevel.ocp.ai.internal.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Data
public class RerankRequest {
    private String model;

    private Input input;

    private Parameters parameters;

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class Input {
        private String query;

        private List<String> documents;
    }

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class Parameters {
        /**
         * Jackson writes this field under the key top_n, and returnDocuments under
         * return_documents.
         */
        @JsonProperty("top_n")
        private Integer topN;

        @JsonProperty("return_documents")
        private Boolean returnDocuments;
    }
}
