package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import lombok.Getter;

/**
 * Base of the platform's runtime exceptions: an error code and the arguments of its message.
 */
@Getter
public abstract class OcpException extends RuntimeException {

    private final ErrorCodes errorCode;

    private final transient Object[] args;

    protected OcpException(ErrorCodes errorCode, Object... args) {
        super(errorCode.getDefaultMessage(args));
        this.errorCode = errorCode;
        this.args = args;
    }
}
