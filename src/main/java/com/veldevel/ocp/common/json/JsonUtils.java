/*
 * Wraps one shared, preconfigured Jackson ObjectMapper for writing objects as JSON and reading
 * JSON lists, turning Jackson's checked errors into an unchecked exception on write and a null
 * result on read.
 */
package com.veldevel.ocp.common.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JsonUtils {

    /**
     * Registers the modules found on the classpath, ignores unknown fields on read, writes dates
     * as text rather than numbers, and lets beans with no properties serialize.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .findAndRegisterModules()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    public static String toJsonString(Object obj) {
        try {
            return OBJECT_MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException ex) {
            // Write failures become unchecked, so callers need no try block.
            throw new IllegalArgumentException("Failed to write json: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns null when the text is not a JSON list of the given type.
     */
    public static <T> List<T> fromJsonList(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            // trim drops surrounding whitespace before parsing.
            return OBJECT_MAPPER.readValue(json.trim(),
                    OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
        } catch (JsonProcessingException ex) {
            log.debug("Text is not a json list of {}: {}", clazz.getSimpleName(), json);
            return null;
        }
    }
}
