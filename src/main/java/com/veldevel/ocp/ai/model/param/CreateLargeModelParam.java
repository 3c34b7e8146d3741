package com.veldevel.ocp.ai.model.param;

import com.veldevel.ocp.core.constant.ai.ModelType;

import lombok.Data;
import lombok.ToString;

@Data
public class CreateLargeModelParam {

    /**
     * An existing provider; when null, a provider is made from the fields below.
     */
    private Long providerId;

    private String providerName;

    private String name;

    private ModelType type;

    private Boolean builtIn;

    private String baseUrl;

    @ToString.Exclude
    private String apiKey;
}
