/*
 * Builds the client objects used to reach models: chat clients, embedders and rerankers. API
 * connections come from OpenAiApiHolder by base URL and API key, while tuning values come from
 * AiPropertyManager: temperature, frequency penalty and the default embedding token limit. The
 * tryCreateSystem methods look up the model marked as the system model for a type. When none is
 * set they return null and leave it to callers to decide whether that is an error.
 */
package com.veldevel.ocp.ai.internal.component;

import com.veldevel.ocp.ai.dao.AiModelDaoManager;
import com.veldevel.ocp.ai.internal.embedder.Embedder;
import com.veldevel.ocp.ai.internal.embedder.OpenAiDocEmbedder;
import com.veldevel.ocp.ai.internal.model.OpenAiModelConfig;
import com.veldevel.ocp.ai.internal.reranker.Reranker;
import com.veldevel.ocp.ai.internal.reranker.RerankerFactory;
import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.LargeModelEntity;
import com.veldevel.ocp.core.property.AiPropertyManager;
import com.veldevel.ocp.core.property.model.BuiltInProviderConfig;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.ai.template.TemplateRenderer;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@AllArgsConstructor
public class AiModelClientFactory {

    private final OpenAiApiHolder openAiApiHolder;
    private final AiPropertyManager aiPropertyManager;
    private final AiModelDaoManager aiModelDaoManager;
    private final TemplateRenderer templateRenderer;

    public ChatClient createChatClient(String baseUrl, String apiKey, String model) {
        log.info("Create chat client, base url:{}, model:{}", baseUrl, model);
        // An empty API key passes; only null is rejected, unlike the base URL and model name.
        Validate.notEmpty(baseUrl, "Base url can't be empty");
        Validate.notNull(apiKey, "Api key can't be null");
        Validate.notEmpty(model, "Model name can't be empty");
        OpenAiApi openAiApi = openAiApiHolder.getOpenAiApi(baseUrl, apiKey);
        OpenAiChatOptions chatOptions = OpenAiChatOptions.builder().model(model).build();
        // Temperature and frequency penalty become defaults for every call made through the
        // returned client.
        chatOptions.setTemperature(aiPropertyManager.getChatModelTemperature());
        chatOptions.setFrequencyPenalty(aiPropertyManager.getChatModelFrequencyPenalty());
        OpenAiChatModel chatModel = OpenAiChatModel.builder()
                .openAiApi(openAiApi)
                .defaultOptions(chatOptions)
                .build();

        // The injected TemplateRenderer replaces ChatClient's default renderer for prompt
        // templates.
        return ChatClient.builder(chatModel)
                .defaultTemplateRenderer(templateRenderer)
                .build();
    }

    public Embedder tryCreateSystemEmbedder() {
        LargeModelEntity embedModel = aiModelDaoManager.findSystemModel(ModelType.EMBEDDING);
        if (embedModel == null) {
            return null;
        }
        log.info("Create system embedder, model:{}", embedModel.getName());
        OpenAiModelConfig modelConfig = OpenAiModelConfig.fromEntity(embedModel);
        OpenAiApi openAiApi = openAiApiHolder.getOpenAiApi(modelConfig.getBaseUrl(), modelConfig.getApiKey());
        Integer maxTokens = aiPropertyManager.getEmbeddingDefaultMaxTokens();
        // The model's own max-token limit wins when set. Otherwise the property default applies;
        // for example, null on the entity with a default of 512 gives 512.
        maxTokens = embedModel.getMaxTokens() == null ? maxTokens : embedModel.getMaxTokens();
        return new OpenAiDocEmbedder(openAiApi, modelConfig.getName(), maxTokens);
    }

    /**
     * Uses the same token fallback as the system embedder, but for a config supplied by the caller
     * instead of one looked up as the system model.
     */
    public Embedder createEmbedder(OpenAiModelConfig config) {
        OpenAiApi openAiApi = openAiApiHolder.getOpenAiApi(config.getBaseUrl(), config.getApiKey());
        Integer maxTokens = aiPropertyManager.getEmbeddingDefaultMaxTokens();
        maxTokens = config.getMaxTokens() == null ? maxTokens : config.getMaxTokens();
        return new OpenAiDocEmbedder(openAiApi, config.getName(), maxTokens);
    }

    public Reranker tryCreateSystemReranker() {
        LargeModelEntity rerankModel = aiModelDaoManager.findSystemModel(ModelType.RERANK);
        if (rerankModel == null) {
            return null;
        }
        log.info("Create system reranker, model:{}", rerankModel.getName());
        // Uses the provider's stored base URL unless the provider is built in. In that case the
        // rerank URL comes from the built-in provider configuration, looked up by provider name.
        String baseUrl = rerankModel.getProvider().getBaseUrl();
        if (rerankModel.getProvider().getBuiltIn()) {
            BuiltInProviderConfig providerConfig = aiPropertyManager.getBuiltInProviderConfig();
            baseUrl = providerConfig.getRerankUrl(rerankModel.getProvider().getName());
        }
        // The provider's API key is held in encrypted form and is decrypted here before being
        // passed to the reranker.
        String apiKey = Encryptors.caesarBase64().decrypt(rerankModel.getProvider().getApiKey());
        return RerankerFactory.newReranker(baseUrl, apiKey, rerankModel.getName());
    }

}
