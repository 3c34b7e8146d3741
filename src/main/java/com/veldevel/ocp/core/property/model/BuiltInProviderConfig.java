package com.veldevel.ocp.core.property.model;

import com.veldevel.ocp.core.constant.ai.ModelType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.Data;

/**
 * Settings of the built-in model providers, by provider name: where the provider's API and rerank
 * API are, and its embedding and rerank models with their max tokens.
 */
@Data
public class BuiltInProviderConfig {

    private Map<String, Provider> providers = new HashMap<>();

    public String getBaseUrl(String providerName) {
        return provider(providerName).getBaseUrl();
    }

    public String getRerankUrl(String providerName) {
        return provider(providerName).getRerankUrl();
    }

    public Set<String> getModelNames(String providerName, ModelType type) {
        return provider(providerName).getModels().getOrDefault(type, Map.of()).keySet();
    }

    public Integer getMaxTokens(String providerName, ModelType type, String model) {
        return provider(providerName).getModels().getOrDefault(type, Map.of()).get(model);
    }

    private Provider provider(String providerName) {
        return providers.getOrDefault(providerName, new Provider());
    }

    @Data
    public static class Provider {

        private String baseUrl;

        private String rerankUrl;

        /**
         * Model names with their max tokens, by type.
         */
        private Map<ModelType, Map<String, Integer>> models = new HashMap<>();
    }
}
