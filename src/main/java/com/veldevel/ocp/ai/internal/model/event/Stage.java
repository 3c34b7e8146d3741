/*
 * Names the assistant's processing stages and pairs each wire value with a message key for
 * localized text. Jackson writes a stage as its value through toString and reads it back through
 * fromValue.
 */
package com.veldevel.ocp.ai.internal.model.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

public enum Stage {

    INTENTION_CLASSIFIER("intention_classifier", "ocp.ai.assistant.intention.recognition"),

    COMPONENT_RECOGNITION("component_recognition", "ocp.ai.assistant.knowledge.component.recognition"),

    FINAL_ANSWER("final_answer", "ocp.ai.assistant.final.answer"),

    REFERENCE_OUTPUT("reference_output", "ocp.ai.assistant.reference.output"),

    RELATED_QUESTION("related_question", "ocp.ai.assistant.related.question"),

    UNKNOWN("unknown", "");

    @Getter
    private final String value;

    @Getter
    private final String i18nKey;

    Stage(String value, String i18nKey) {
        this.value = value;
        this.i18nKey = i18nKey;
    }

    @Override
    @JsonValue
    public String toString() {
        return String.valueOf(value);
    }

    /**
     * Unlike Event.fromValue, this match is case-sensitive: "final_answer" gives FINAL_ANSWER, but
     * "FINAL_ANSWER" or null falls through to UNKNOWN.
     */
    @JsonCreator
    public static Stage fromValue(String text) {
        for (Stage b : Stage.values()) {
            if (String.valueOf(b.value).equals(text)) {
                return b;
            }
        }
        return Stage.UNKNOWN;
    }

}
