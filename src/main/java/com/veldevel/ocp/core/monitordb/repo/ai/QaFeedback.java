/*
 * User feedback on one answer, a type with an optional dislike reason, plus the JPA converter that
 * stores it as JSON in ChatSessionQaEntity.feedback. Null maps to a null column and back. JSON
 * errors surface as java.lang.IllegalArgumentException in both directions.
 */
package com.veldevel.ocp.core.monitordb.repo.ai;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.constant.ai.QaFeedbackType;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QaFeedback {

    private QaFeedbackType type;

    private String dislikeReason;

    /**
     * Stores the feedback as JSON text.
     */
    @Converter
    public static class JsonConverter implements AttributeConverter<QaFeedback, String> {

        /**
         * One shared mapper; ObjectMapper is thread-safe once configured, and this one is only
         * used for reading and writing.
         */
        private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

        @Override
        public String convertToDatabaseColumn(QaFeedback feedback) {
            try {
                // Writes text such as {"type":"DISLIKE","dislikeReason":"..."} with the enum by
                // name.
                return feedback == null ? null : OBJECT_MAPPER.writeValueAsString(feedback);
            } catch (JsonProcessingException ex) {
                throw new IllegalArgumentException(ex);
            }
        }

        @Override
        public QaFeedback convertToEntityAttribute(String json) {
            try {
                // Relies on the no-args constructor and setters from the Lombok annotations;
                // unknown JSON properties fail by Jackson default.
                return json == null ? null : OBJECT_MAPPER.readValue(json, QaFeedback.class);
            } catch (JsonProcessingException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
    }
}
