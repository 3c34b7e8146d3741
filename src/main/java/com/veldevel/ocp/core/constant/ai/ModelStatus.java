/*
 * Status of a large model; NORMAL is its only value.
 */
package com.veldevel.ocp.core.constant.ai;

public enum ModelStatus {

    NORMAL
}
