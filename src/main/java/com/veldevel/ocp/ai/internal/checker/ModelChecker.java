/*
 * Base type for model availability probes: each subclass implements check() to return true or
 * false instead of throwing. The config and API client are held for subclasses through the
 * generated getters. Static factories pick the subclass: LLM and EMBEDDING checkers by the
 * config's type, and rerank checkers from an explicit URL, key and model name.
 */
package com.veldevel.ocp.ai.internal.checker;

import com.veldevel.ocp.ai.internal.model.OpenAiModelConfig;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import lombok.Getter;

import org.springframework.ai.openai.api.OpenAiApi;

@Getter
public abstract class ModelChecker {

    private final OpenAiModelConfig config;
    private final OpenAiApi openAiApi;

    public ModelChecker(OpenAiModelConfig config, OpenAiApi openAiApi) {
        this.config = config;
        this.openAiApi = openAiApi;
    }

    public abstract boolean check();

    public static ModelChecker getChecker(OpenAiModelConfig config, OpenAiApi openAiApi) {
        // Any type other than LLM or EMBEDDING is rejected with an illegal-argument error carrying
        // that type; rerank checks go through getRerankModelChecker instead.
        switch (config.getType()) {
            case LLM:
                return new LlmModelChecker(config, openAiApi);
            case EMBEDDING:
                return new EmbeddingModelChecker(config, openAiApi);
            default:
                throw new IllegalArgumentException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, config.getType());
        }
    }

    public static ModelChecker getRerankModelChecker(String rerankUrl, String apiKey, String model) {
        return new RerankModelChecker(rerankUrl, apiKey, model);
    }
}
