package com.veldevel.ocp.core.constant.ai;

/**
 * The order is the order of work: a knowledge is uploading, then uploaded but not embedded, then
 * embedded.
 */
public enum KnowledgeStatus {

    UPLOADING,

    NOT_EMBEDDED,

    EMBEDDED;

    public boolean isUploading() {
        return this == UPLOADING;
    }
}
