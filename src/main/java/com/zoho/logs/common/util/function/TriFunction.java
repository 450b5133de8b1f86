/*
 * Three-argument function returning R; apply declares no checked exceptions.
 */
package com.zoho.logs.common.util.function;

@FunctionalInterface
public interface TriFunction<T, U, V, R> {

    R apply(T t, U u, V v);
}
