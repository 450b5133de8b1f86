/*
 * Boolean supplier that may throw; trueNoOp always returns true.
 */
package com.zoho.logs.common.util.function;

@FunctionalInterface
public interface CheckedBooleanSupplier {

    boolean get() throws Exception;

    static boolean trueNoOp() {
        return true;
    }
}
