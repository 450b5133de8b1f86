/*
 * Three-argument consumer; accept declares no checked exceptions and returns nothing.
 */
package com.zoho.logs.common.util.function;

@FunctionalInterface
public interface TriConsumer<T, U, V> {

    void accept(T t, U u, V v);
}
