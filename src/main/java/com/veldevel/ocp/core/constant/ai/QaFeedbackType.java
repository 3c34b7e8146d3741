/*
 * Verdict on an answer, written by name into the feedback JSON.
 */
package com.veldevel.ocp.core.constant.ai;

public enum QaFeedbackType {

    LIKE, DISLIKE
}
