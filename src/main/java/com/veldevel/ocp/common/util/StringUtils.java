package com.veldevel.ocp.common.util;

/**
 * The platform's string helpers: the commons-lang3 ones under the platform's own name.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
