/*
 * Whether a model is the system model, is being set as it, or neither.
 */
package com.veldevel.ocp.core.constant.ai;

public enum SystemModelStatus {

    SYSTEM_MODEL, SETTING_AS_SYSTEM_MODEL, NON_SYSTEM_MODEL
}
