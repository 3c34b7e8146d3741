/*
 * Builds the connection settings for an OpenAI-style model from a stored model entity. Name, type
 * and token limit come from the model; base URL and key come from its provider. Lombok generates
 * the accessors, builder and constructors.
 */
package com.veldevel.ocp.ai.internal.model;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.LargeModelEntity;
import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.LargeModelProviderEntity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class OpenAiModelConfig {
    private ModelType type;
    private String baseUrl;
    /**
     * Left out of the generated toString, so logging the config does not print the key.
     */
    @ToString.Exclude
    private String apiKey;
    private String name;
    private Integer maxTokens;

    public static OpenAiModelConfig fromEntity(LargeModelEntity model) {
        OpenAiModelConfig config = new OpenAiModelConfig();
        config.setName(model.getName());
        config.setType(model.getType());

        LargeModelProviderEntity provider = model.getProvider();
        config.setBaseUrl(provider.getBaseUrl());
        // The provider holds the key encrypted, so it is decrypted here and callers get the plain
        // key. The model must have a non-null provider.
        config.setApiKey(Encryptors.caesarBase64().decrypt(provider.getApiKey()));
        config.setMaxTokens(model.getMaxTokens());
        return config;
    }
}
