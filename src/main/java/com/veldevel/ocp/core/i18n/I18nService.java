/*
 * Resolves message keys through Spring's MessageSource in the current request's locale or a given
 * one, and error codes through their bundle key.
 */
package com.veldevel.ocp.core.i18n;

import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * Messages from the application's message bundle, in the caller's or a given locale.
 */
@Service
@RequiredArgsConstructor
public class I18nService {

    private final MessageSource messageSource;

    public String i18n(String key, Object... args) {
        return getMessage(key, LocaleContextHolder.getLocale(), args);
    }

    public String getMessage(String key, Locale locale, Object... args) {
        // The key doubles as default message, so an unknown key comes back as the key itself
        // instead of throwing.
        return messageSource.getMessage(key, ErrorCodes.readableArgs(args), key, locale);
    }

    public String getLocalizedMessage(ErrorCodes errorCode) {
        return i18n(errorCode.getKey());
    }
}
