package com.veldevel.ocp.common.lang.pattern;

import java.util.function.Supplier;

/**
 * Builds its value on the first get and hands the same value to every later call.
 */
public class Lazy<T> {

    private final Supplier<T> supplier;

    private volatile T value;

    private Lazy(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> Lazy<T> of(Supplier<T> supplier) {
        return new Lazy<>(supplier);
    }

    public T get() {
        if (value == null) {
            synchronized (this) {
                if (value == null) {
                    value = supplier.get();
                }
            }
        }
        return value;
    }
}
