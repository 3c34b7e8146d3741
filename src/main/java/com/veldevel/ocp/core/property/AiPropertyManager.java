/*
 * The AI assistant's settings, bound by Spring Boot from configuration: built-in providers, prompt
 * and retrieval limits, chat retention, and knowledge document splitting, upload and embedding
 * settings. Only builtInProviderConfig and defaultRetrieveKnowledge have defaults; each other
 * field stays null when its key is unset.
 */
package com.veldevel.ocp.core.property;

import com.veldevel.ocp.core.property.model.BuiltInProviderConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The AI assistant's settings, bound from ocp.ai.assistant.* of the application's settings.
 */
@Data
@Component
@ConfigurationProperties(prefix = "ocp.ai.assistant")
public class AiPropertyManager {

    /**
     * Default instance keeps this non-null when unset; nested providers bind under
     * built-in-provider-config.providers.
     */
    private BuiltInProviderConfig builtInProviderConfig = new BuiltInProviderConfig();

    private Pattern excludeModelPattern;

    private String systemKnowledgePath;

    private Double chatModelTemperature;

    private Double chatModelFrequencyPenalty;

    private Integer chatQueryRetentionCount;

    private Integer chatSessionRetentionCount;

    private Long chatSessionRetentionTimeoutSeconds;

    /**
     * A configured list replaces this empty default as a whole.
     */
    private List<String> defaultRetrieveKnowledge = new ArrayList<>();

    private Integer embeddingDefaultMaxTokens;

    private Integer maxPromptSize;

    private Integer maxRetrieveDocCount;

    private Integer vectorSearchTopK;

    private Integer fulltextSearchTopK;

    private Integer rerankDocumentTopK;

    private Integer relatedQuestionCount;

    private Integer knowledgeDocMaxChunkSize;

    private Integer knowledgeDocSplitTimeout;

    private Integer knowledgeDocUploadConcurrency;

    private Integer knowledgeDocChunkSaveBatchSize;

    private Integer knowledgeDocEmbeddingTimeout;

    private Integer knowledgeDocEmbeddingConcurrency;

    private Integer updateChunkEmbeddingBatchSize;
}
