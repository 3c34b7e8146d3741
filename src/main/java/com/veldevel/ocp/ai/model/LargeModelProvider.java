/*
 * View of a model provider: where it is reached and whether it is built in.
 */
package com.veldevel.ocp.ai.model;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class LargeModelProvider {

    private Long id;

    private Long ragProviderId;

    private String name;

    private String baseUrl;

    /**
     * Boxed Boolean, so null is possible besides true and false.
     */
    private Boolean builtIn;

    private String description;

    private OffsetDateTime createTs;

    private OffsetDateTime updateTs;
}
