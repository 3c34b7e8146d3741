/*
 * Builds a QwenReranker for the given settings, using the RestTemplate bean named aiRestTemplate.
 */
package com.veldevel.ocp.ai.internal.reranker;

import com.veldevel.ocp.core.util.BeanUtils;

import org.springframework.web.client.RestTemplate;

public class RerankerFactory {

    public static Reranker newReranker(String baseUrl, String apiKey, String model) {
        RestTemplate restTemplate = BeanUtils.getBean("aiRestTemplate", RestTemplate.class);
        // baseUrl is used as the full POST target; no path is appended to it.
        return new QwenReranker(restTemplate, baseUrl, apiKey, model);
    }
}
