package com.veldevel.ocp.ai.model.param;

import lombok.Data;
import lombok.ToString;

@Data
public class ModifyLargeModelProviderParam {

    private String description;

    @ToString.Exclude
    private String apiKey;

    /**
     * The new name of a custom provider.
     */
    private String provider;
}
