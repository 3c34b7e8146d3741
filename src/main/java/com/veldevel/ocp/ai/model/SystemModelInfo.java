package com.veldevel.ocp.ai.model;

import java.util.List;

import lombok.Data;

/**
 * The models of each type that are, or are being set as, system models.
 */
@Data
public class SystemModelInfo {

    private List<LargeModel> llmModel;

    private List<LargeModel> embeddingModel;

    private List<LargeModel> rerankModel;
}
