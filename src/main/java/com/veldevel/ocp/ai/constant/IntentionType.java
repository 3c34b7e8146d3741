package com.veldevel.ocp.ai.constant;

import lombok.Getter;

/**
 * Intentions the classifier model can answer; the value is the word it writes after "type:".
 */
public enum IntentionType {

    OB_QUESTION("ob_question"),

    SMALL_TALK("small_talk"),

    UNKNOWN("unknown");

    @Getter
    private final String value;

    IntentionType(String value) {
        this.value = value;
    }

    /**
     * Ignores case and surrounding blanks; anything unmatched, null included, is UNKNOWN.
     */
    public static IntentionType fromValue(String value) {
        for (IntentionType type : values()) {
            if (type.value.equalsIgnoreCase(value == null ? null : value.trim())) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
