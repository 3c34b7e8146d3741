package com.veldevel.ocp.core.task.common;

public enum ContextKey {

    LLM_SYSTEM_MODEL_ID,
    LLM_SETTING_MODEL_ID,
    RERANK_SYSTEM_MODEL_ID,
    RERANK_SETTING_MODEL_ID,
    EMBEDDING_SYSTEM_MODEL_ID,
    EMBEDDING_SETTING_MODEL_ID
}
