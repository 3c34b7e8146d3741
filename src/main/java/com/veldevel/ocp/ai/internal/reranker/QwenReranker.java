/*
 * Sends a rerank request to a configured HTTP endpoint and returns the parsed reply. The
 * constructor fixes the endpoint, bearer key, model name and RestTemplate. Each rerank call stamps
 * the model into the request and POSTs it as JSON. Any exception from the call, or any status
 * other than 200, becomes an UnexpectedException with the rerank-failed code.
 */
package com.veldevel.ocp.ai.internal.reranker;

import static com.veldevel.ocp.core.i18n.ErrorCodes.AI_ASSISTANT_RERANK_MODEL_REQUEST_FAILED;

import com.veldevel.ocp.ai.internal.model.RerankRequest;
import com.veldevel.ocp.ai.internal.model.RerankResponse;
import com.veldevel.ocp.core.exception.UnexpectedException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

@Slf4j
public class QwenReranker implements Reranker {
    private final String rerankUrl;
    private final String apiKey;
    private final String model;
    private final RestTemplate restTemplate;

    public QwenReranker(RestTemplate restTemplate, String rerankUrl, String apiKey, String model) {
        this.restTemplate = restTemplate;
        this.rerankUrl = rerankUrl;
        this.apiKey = apiKey;
        this.model = model;
    }

    @Override
    public RerankResponse rerank(RerankRequest request) {
        log.info("Rerank message:{}", request);
        // Overwrites the caller's request object in place, so whatever model it carried is
        // replaced by the configured one.
        request.setModel(this.model);

        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", "Bearer " + this.apiKey);
        headers.set("Content-Type", "application/json");
        HttpEntity<RerankRequest> requestEntity = new HttpEntity<>(request, headers);
        ResponseEntity<RerankResponse> response;
        try {
            response = this.restTemplate.exchange(this.rerankUrl, HttpMethod.POST, requestEntity,
                    RerankResponse.class);
        } catch (Exception ex) {
            // The full exception is only logged here; the thrown UnexpectedException carries just
            // its message.
            log.warn("Request QWen rerank model failed", ex);
            throw new UnexpectedException(AI_ASSISTANT_RERANK_MODEL_REQUEST_FAILED, ex.getMessage());
        }
        // A reply that arrives without an exception but with any status other than 200, even
        // another 2xx, is rejected using the message taken from the reply body.
        if (!response.getStatusCode().equals(HttpStatus.OK)) {
            log.info("QWen rerank model response error, response:{}", response);
            throw new UnexpectedException(AI_ASSISTANT_RERANK_MODEL_REQUEST_FAILED, response.getBody().getMessage());
        }
        return response.getBody();
    }
}
