/*
 * Input for testing a model connection, by existing ids or by name, type, URL and key.
 */
package com.veldevel.ocp.ai.model.param;

import com.veldevel.ocp.core.constant.ai.ModelType;

import lombok.Data;
import lombok.ToString;

@Data
public class CheckModelConnectParam {

    private Long modelId;

    private Long providerId;

    private String name;

    private ModelType type;

    private String baseUrl;

    /**
     * Kept out of the generated toString.
     */
    @ToString.Exclude
    private String apiKey;
}
