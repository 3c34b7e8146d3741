/*
 * Error-code exception; within this package its simple name hides
 * java.lang.IllegalArgumentException.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

public class IllegalArgumentException extends OcpException {

    public IllegalArgumentException(ErrorCodes errorCode, Object... args) {
        super(errorCode, args);
    }
}
