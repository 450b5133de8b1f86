/*
 * Supplier whose get may throw any checked Exception, unlike Supplier.
 */
package com.zoho.logs.common.util.function;

@FunctionalInterface
public interface CheckedSupplier<T> {

    T get() throws Exception;
}
