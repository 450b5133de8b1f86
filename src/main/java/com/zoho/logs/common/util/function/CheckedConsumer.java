/*
 * One-argument consumer whose accept may throw any checked Exception.
 */
package com.zoho.logs.common.util.function;

@FunctionalInterface
public interface CheckedConsumer<T> {

    void accept(T t) throws Exception;
}
