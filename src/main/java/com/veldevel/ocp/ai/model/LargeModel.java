/*
 * View of a large model with its provider, type, status and system-model flag.
 */
package com.veldevel.ocp.ai.model;

import com.veldevel.ocp.core.constant.ai.ModelStatus;
import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.constant.ai.SystemModelStatus;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class LargeModel {

    private Long id;

    /**
     * The provider is nested as a whole object, not just its id.
     */
    private LargeModelProvider provider;

    private Long ragModelId;

    private String name;

    private ModelType type;

    private ModelStatus status;

    private SystemModelStatus systemModel;

    private OffsetDateTime createTs;

    private OffsetDateTime updateTs;
}
