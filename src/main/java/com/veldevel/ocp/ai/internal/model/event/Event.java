/*
 * Lists the stream event names and ties each one to the EventData class its payload maps to.
 * fromValue turns an incoming name into one of these constants.
 */
package com.veldevel.ocp.ai.internal.model.event;

import com.fasterxml.jackson.annotation.JsonCreator;

import lombok.Getter;

public enum Event {

    CHAT_START("chat_start", ChatStart.class),

    CHAT_END("chat_end", ChatEnd.class),

    TASK_START("task_start", TaskStart.class),

    TASK_END("task_end", TaskEnd.class),

    MESSAGE("message", MessageContent.class),

    ERROR("error", Error.class),

    /**
     * getEventType returns null for this constant, so any payload lookup has to handle null.
     */
    UNKNOWN("unknown", null);

    @Getter
    private final String value;

    @Getter
    private final Class<?> eventType;

    Event(String value, Class<?> eventType) {
        this.value = value;
        this.eventType = eventType;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }

    /**
     * Matching ignores case, so "CHAT_END" and "chat_end" both give CHAT_END. Null or an unmatched
     * name gives UNKNOWN instead of throwing.
     */
    @JsonCreator
    public static Event fromValue(String value) {
        for (Event type : Event.values()) {
            if (String.valueOf(type.value).equalsIgnoreCase(value)) {
                return type;
            }
        }
        return Event.UNKNOWN;
    }

}
