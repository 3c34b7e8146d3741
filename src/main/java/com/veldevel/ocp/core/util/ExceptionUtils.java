package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

public class ExceptionUtils {

    /**
     * Throws the exception that fits the error code when the condition is false.
     */
    public static void require(boolean condition, ErrorCodes errorCode, Object... args) {
        if (!condition) {
            throw newException(errorCode, args);
        }
    }

    public static void illegalArgs(boolean condition, ErrorCodes errorCode, Object... args) {
        if (!condition) {
            throw new IllegalArgumentException(errorCode, args);
        }
    }

    public static void unExpected(boolean condition, ErrorCodes errorCode, Object... args) {
        if (!condition) {
            throw new UnexpectedException(errorCode, args);
        }
    }

    /**
     * A code that tells of something missing gives a NotFoundException, any other an
     * IllegalArgumentException.
     */
    public static OcpException newException(ErrorCodes errorCode, Object... args) {
        String name = errorCode.name();
        if (name.endsWith("NOT_FOUND") || name.endsWith("NOT_EXISTS")) {
            return new NotFoundException(errorCode, args);
        }
        return new IllegalArgumentException(errorCode, args);
    }
}
