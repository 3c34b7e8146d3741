/*
 * Probes a chat model by sending one fixed prompt through an OpenAiChatModel whose default options
 * name the configured model. Any returned text counts as success. The reply is only logged and
 * never compared with an expected answer, and any exception makes the check return false.
 */
package com.veldevel.ocp.ai.internal.checker;

import com.veldevel.ocp.ai.internal.model.OpenAiModelConfig;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.ai.openai.api.OpenAiApi;

@Slf4j
public class LlmModelChecker extends ModelChecker {

    private static final String CHECK_MESSAGE = "仅回复'1', 禁止回复其他文字";

    public LlmModelChecker(OpenAiModelConfig config, OpenAiApi openAiApi) {
        super(config, openAiApi);
    }

    @Override
    public boolean check() {
        OpenAiModelConfig config = getConfig();
        log.info("Check LLM model usable: {}", config);
        OpenAiChatOptions options = OpenAiChatOptions.builder()
                .model(config.getName())
                .build();
        OpenAiChatModel chatModel = OpenAiChatModel.builder()
                .openAiApi(getOpenAiApi())
                .defaultOptions(options)
                .build();
        try {
            // Blocks until the model replies; connection, authentication or unknown-model errors
            // surface as exceptions caught below.
            String response = chatModel.call(CHECK_MESSAGE);
            log.info("Check LLM model usable success, llm response:{}", response);
            return true;
        } catch (Exception ex) {
            log.warn("Check LLM model {} usable failed", config, ex);
            return false;
        }
    }
}
