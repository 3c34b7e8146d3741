package com.veldevel.ocp.core.common;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.function.Function;

import lombok.Getter;

/**
 * Outcome of a check: valid until marked invalid, then carrying the error and its localized
 * message.
 */
@Getter
public class CommonCheckResult {

    private final transient Function<ErrorCodes, String> messageFunction;

    private boolean valid = true;

    private ErrorCodes errorCode;

    private String message;

    public CommonCheckResult(Function<ErrorCodes, String> messageFunction) {
        this.messageFunction = messageFunction;
    }

    public void invalid(ErrorCodes errorCode) {
        this.valid = false;
        this.errorCode = errorCode;
        this.message = messageFunction.apply(errorCode);
    }
}
