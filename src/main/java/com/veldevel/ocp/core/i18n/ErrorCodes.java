/*
 * Error codes of the platform, each with a message bundle key derived from its constant name.
 * getDefaultMessage reads that key from the root-locale messages bundle and formats it with the
 * arguments. When the bundle or key is missing, it falls back to the code and the raw arguments,
 * and OcpException uses whichever text results as its message. readableArgs is shared with
 * I18nService, so both message paths show Class arguments the same way.
 */
package com.veldevel.ocp.core.i18n;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Error codes; each message lives in the message bundle under its key.
 */
public enum ErrorCodes {

    COMMON_ILLEGAL_ARGUMENT,
    COMMON_NOT_FOUND,
    COMMON_RAG_ERROR,
    AI_MODEL_NOT_FOUND,
    AI_PROVIDER_NOT_FOUND,
    AI_MODEL_NAME_IN_PROVIDER_EXIST,
    AI_PROVIDER_WITH_SAME_BASEURL_AND_APIKEY_EXIST,
    AI_HAS_SETTING_SYSTEM_MODEL,
    AI_ASSISTANT_BUILD_PROMPT_FAILED,
    AI_ASSISTANT_CHECK_MODEL_CONNECTABLE_FAILED,
    AI_ASSISTANT_EMBED_CONTENT_FAILED,
    AI_ASSISTANT_EMBED_KNOWLEDGE_FAILED,
    AI_ASSISTANT_EMBED_NOT_ALLOWED_WHEN_KNOWLEDGE_UPLOADING,
    AI_ASSISTANT_EXECUTE_CHAT_FAILED,
    AI_ASSISTANT_KNOWLEDGE_COMPONENT_NOT_EXISTS,
    AI_ASSISTANT_POWER_RAG_CHAT_SESSION_NOT_EXISTS,
    AI_ASSISTANT_RERANK_MODEL_REQUEST_FAILED,
    AI_ASSISTANT_SYSTEM_EMBEDDING_MODEL_NOT_SET,
    AI_ASSISTANT_SYSTEM_KNOWLEDGE_NAME_INVALID,
    AI_ASSISTANT_SYSTEM_LLM_MODEL_NOT_SET,
    AI_ASSISTANT_VISIT_BUILT_IN_PROVIDER_LLM_MODELS_FAILED;

    private static final String BUNDLE_NAME = "messages";

    public String getCode() {
        return name();
    }

    public String getKey() {
        // Example: AI_MODEL_NOT_FOUND gives ocp.error.ai.model.not.found; Locale.ROOT keeps the
        // lowercasing the same whatever the server locale, such as Turkish.
        return "ocp.error." + name().toLowerCase(Locale.ROOT).replace('_', '.');
    }

    /**
     * The message in the bundle's default language, used as the text of exceptions.
     */
    public String getDefaultMessage(Object... args) {
        try {
            String pattern = ResourceBundle.getBundle(BUNDLE_NAME, Locale.ROOT).getString(getKey());
            // MessageFormat treats a single quote as quoting, so bundle texts need two quotes for
            // an apostrophe; {0} takes the first argument.
            return new MessageFormat(pattern, Locale.ROOT).format(readableArgs(args));
        } catch (MissingResourceException ex) {
            // Raised by either a missing bundle or a missing key; the fallback uses the raw args,
            // for example code COMMON_NOT_FOUND with ("x", 7) gives COMMON_NOT_FOUND[x, 7].
            return getCode() + Arrays.toString(args);
        }
    }

    /**
     * Classes among message arguments are shown by their simple names.
     */
    static Object[] readableArgs(Object[] args) {
        // A null array, as from passing null as the whole varargs, becomes no arguments rather
        // than failing the stream.
        if (args == null) {
            return new Object[0];
        }
        // Non-class arguments pass through unchanged and in order, so {0}, {1} still line up.
        return Arrays.stream(args).map(arg -> arg instanceof Class<?> clazz ? clazz.getSimpleName() : arg)
                .toArray();
    }
}
