/*
 * Input for creating a model provider.
 */
package com.veldevel.ocp.ai.model.param;

import lombok.Data;
import lombok.ToString;

@Data
public class CreateProviderParam {

    private String name;

    private Boolean builtIn;

    private String baseUrl;

    /**
     * Kept out of the generated toString.
     */
    @ToString.Exclude
    private String apiKey;

    private String description;
}
