/*
 * Small adapters over shaded Guava: iterable views a first element plus an array as one list, and
 * forEnumeration turns an Enumeration into an iterator.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.shaded.com.google.common.collect.Lists;
import com.zoho.logs.shaded.com.google.common.collect.UnmodifiableIterator;

import java.util.Enumeration;

public class Iterators {

	/**
	 * A live view: first, then the elements of rest.
	 */
	@SafeVarargs
	public static <T> Iterable<T> iterable(T first, T... rest) {
		return Lists.asList(first, rest);
	}

	public static <T> UnmodifiableIterator<T> forEnumeration(Enumeration<T> enumeration) {
		// The returned iterator refuses remove.
		return com.zoho.logs.shaded.com.google.common.collect.Iterators.forEnumeration(enumeration);
	}
}
