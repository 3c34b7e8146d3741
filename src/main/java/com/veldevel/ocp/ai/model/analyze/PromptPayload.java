package com.veldevel.ocp.ai.model.analyze;

import lombok.Data;

/**
 * Base of an analysis request: the type of the stored prompt template and a short description of
 * the question. A subclass declares the @PromptAttribute fields that fill the template.
 */
@Data
public abstract class PromptPayload {

    private String promptType;

    private String query;
}
