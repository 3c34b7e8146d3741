/*
 * Probes whether a configured embedding model answers by embedding one short fixed input through a
 * fresh OpenAiEmbeddingModel built on the given OpenAiApi. The check succeeds only when the call
 * returns at least one embedding. An empty result or any exception yields false, with a warning
 * logged rather than an error thrown.
 */
package com.veldevel.ocp.ai.internal.checker;

import com.veldevel.ocp.ai.internal.model.OpenAiModelConfig;
import com.veldevel.ocp.core.constant.OcpConstant;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.ai.embedding.Embedding;
import org.springframework.ai.embedding.EmbeddingRequest;
import org.springframework.ai.openai.OpenAiEmbeddingModel;
import org.springframework.ai.openai.OpenAiEmbeddingOptions;
import org.springframework.ai.openai.api.OpenAiApi;

@Slf4j
public class EmbeddingModelChecker extends ModelChecker {

    /**
     * A single short input keeps the probe request small.
     */
    private static final String CHECK_MESSAGE = "1";

    public EmbeddingModelChecker(OpenAiModelConfig config, OpenAiApi openAiApi) {
        super(config, openAiApi);
    }

    @Override
    public boolean check() {
        OpenAiEmbeddingModel embeddingModel = new OpenAiEmbeddingModel(getOpenAiApi());
        // Requests the same vector dimension count that chunk embedding uses, so the probe
        // exercises that setting along with the model name.
        OpenAiEmbeddingOptions options = OpenAiEmbeddingOptions.builder()
                .dimensions(OcpConstant.CHUNK_VECTOR_DIMENSIONS)
                .model(getConfig().getName())
                .build();
        EmbeddingRequest request = new EmbeddingRequest(List.of(CHECK_MESSAGE), options);
        try {
            List<Embedding> results = embeddingModel.call(request).getResults();
            // A call that completes but returns no vectors still counts as a failed check.
            if (CollectionUtils.isNotEmpty(results)) {
                log.info("Check embedding model {} success, response:{}", getConfig(), results.get(0).toString());
                return true;
            }
            log.warn("Request embedding model {} success, but no vector data response", getConfig());
            return false;
        } catch (Exception ex) {
            log.warn("Check embedding model {} failed", getConfig(), ex);
            return false;
        }
    }
}
