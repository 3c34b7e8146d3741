/*
 * Error-code exception whose message is the code's root-bundle text, formatted with args.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

public class NotFoundException extends OcpException {

    public NotFoundException(ErrorCodes errorCode, Object... args) {
        super(errorCode, args);
    }
}
