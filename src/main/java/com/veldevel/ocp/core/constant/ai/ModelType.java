/*
 * Kinds of large model, stored by constant name in each model row.
 */
package com.veldevel.ocp.core.constant.ai;

public enum ModelType {

    LLM, EMBEDDING, RERANK
}
