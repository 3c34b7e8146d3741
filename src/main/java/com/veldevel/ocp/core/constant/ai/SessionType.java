/*
 * Kinds of chat session, stored by constant name in each session row.
 */
package com.veldevel.ocp.core.constant.ai;

public enum SessionType {

    NORMAL, ANALYZE
}
