package com.veldevel.ocp.core.security;

import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * The signed-in caller: its name in the security context is its numeric user id. Signing in is
 * the caller's part.
 */
@Component
public class AuthenticationFacade {

    public Long currentUserId() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            throw new IllegalStateException("No signed-in user in the security context");
        }
        return Long.valueOf(authentication.getName());
    }

    public Locale currentLocale() {
        return LocaleContextHolder.getLocale();
    }
}
