package com.veldevel.ocp.ai.model.param;

import lombok.Data;

/**
 * The model to set per type: null keeps the current one, 0 cancels it.
 */
@Data
public class SetSystemModelParam {

    private Long llmModelId;

    private Long rerankModelId;

    private Long embeddingModelId;
}
