/*
 * Creates and caches Spring AI OpenAiApi clients keyed by base URL and API key. Cache entries
 * expire 1200 seconds after being written, and the next lookup then builds a new client. Every
 * client reuses the injected RestTemplate for blocking calls and the injected connector for
 * reactive calls. A WebClient filter logs failed HTTP responses with a request id before passing
 * the error on.
 */
package com.veldevel.ocp.ai.internal.component;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.http.client.reactive.ClientHttpConnector;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Slf4j
@Component
@RequiredArgsConstructor
public class OpenAiApiHolder {

    private final RestTemplate aiRestTemplate;
    private final ClientHttpConnector aiClientHttpConnector;

    /**
     * Keys compare on both fields through Lombok's equals and hashCode, so each distinct base URL
     * and key pair gets its own client, built by buildOpenAiApi on a miss.
     */
    private final LoadingCache<OpenAiApiKey, OpenAiApi> OPEN_AI_API_CACHE = Caffeine.newBuilder()
            .expireAfterWrite(Duration.ofSeconds(1200))
            .build(this::buildOpenAiApi);

    public OpenAiApi getOpenAiApi(String baseUrl, String apiKey) {
        return OPEN_AI_API_CACHE.get(OpenAiApiKey.builder().baseUrl(baseUrl).apiKey(apiKey).build());
    }

    private OpenAiApi buildOpenAiApi(OpenAiApiKey key) {
        // A null field throws inside the loader, the exception reaches the caller of getOpenAiApi
        // and nothing is cached.
        Validate.notNull(key.getBaseUrl(), "Base url required not null");
        Validate.notNull(key.getApiKey(), "API-KEY required not null");
        // The log line uses the key's overridden toString, which prints only the base URL.
        log.info("Create new open ai api for {}", key);
        // Build from the AI RestTemplate
        RestClient.Builder restClientBuilder = RestClient.builder(aiRestTemplate);
        WebClient.Builder webClientBuilder = WebClient.builder()
                .clientConnector(aiClientHttpConnector)
                .filter((request, next) ->
                        next.exchange(request).flatMap(response -> {
                            if (!response.statusCode().isError()) {
                                return Mono.just(response);
                            }
                            // 记录失败的AI调用的请求详情和异常详情
                            return response.createException().flatMap(error -> {
                                // 优先取x-request-id，否则取x-dashscope-request-id
                                String requestId = error.getHeaders().getFirst("x-request-id");
                                if (requestId == null) {
                                    requestId = error.getHeaders().getFirst("x-dashscope-request-id");
                                }
                                log.warn("AI model HTTP request failed, method:{}, url:{}, status:{}, requestId:{},"
                                                + " responseBody:{}", request.method(), request.url(),
                                        error.getStatusCode().value(), requestId, error.getResponseBodyAsString(),
                                        error);
                                return Mono.error(error);
                            });
                        }));
        // Both paths are fixed, so the base URL must be the prefix under which /chat/completions
        // and /embeddings are served.
        return OpenAiApi.builder()
                .baseUrl(key.baseUrl)
                .completionsPath("/chat/completions")
                .embeddingsPath("/embeddings")
                .apiKey(key.apiKey)
                .restClientBuilder(restClientBuilder)
                .webClientBuilder(webClientBuilder)
                .build();
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    private static class OpenAiApiKey {

        private String baseUrl;
        private String apiKey;

        /**
         * The override keeps the API key out of logs, while equality still uses both fields.
         */
        @Override
        public String toString() {
            return "OpenAiApiHolder.OpenAiApiKey(baseUrl=" + getBaseUrl() + ")";
        }
    }

}
