/*
 * Error-code exception; its code and message arguments stay readable through OcpException's
 * getters.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

public class UnexpectedException extends OcpException {

    public UnexpectedException(ErrorCodes errorCode, Object... args) {
        super(errorCode, args);
    }
}
