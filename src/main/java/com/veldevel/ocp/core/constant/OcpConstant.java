package com.veldevel.ocp.core.constant;

public class OcpConstant {

    /**
     * Length of every stored knowledge chunk vector.
     */
    public static final int CHUNK_VECTOR_DIMENSIONS = 1024;
}
