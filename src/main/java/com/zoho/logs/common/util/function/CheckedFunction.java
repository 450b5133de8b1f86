/*
 * One-argument function whose apply may throw any checked Exception.
 */
package com.zoho.logs.common.util.function;

@FunctionalInterface
public interface CheckedFunction<T, R> {

    R apply(T t) throws Exception;
}
