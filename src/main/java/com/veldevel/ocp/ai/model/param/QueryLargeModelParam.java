package com.veldevel.ocp.ai.model.param;

import com.veldevel.ocp.core.constant.ai.ModelType;

import lombok.Data;

@Data
public class QueryLargeModelParam {

    /**
     * Null lists models of every type.
     */
    private ModelType type;
}
