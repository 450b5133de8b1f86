/*
 * Static helpers for null-tolerant emptiness checks, building and converting lists, batching,
 * sorting maps by a long value and draining iterators; none of them keep state between calls.
 */
package com.zoho.logs.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class CollectionUtil {
	
	public static boolean isEmpty(Collection<?> collection){
		return collection == null || collection.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> collection){
		return !CollectionUtil.isEmpty(collection);
	}
	
	/**
	 * Returns a mutable ArrayList sized for one element.
	 */
	public static <K> List<K> singleElementList(K element) {
		List<K>  list = new ArrayList<>(1);
		list.add(element);
		return list;
	}
	
	/**
	 * Every element must be non-null, since each is converted with toString.
	 */
	public static <K> List<String> convertToListOfStr(List<K> list){
		List<String> listAsStr = new ArrayList<>(list.size());
		for(Object obj:list) {
		listAsStr.add(obj.toString());
		}
		return listAsStr;
	}

	/**
	 * The cast to E is unchecked, so an element of the wrong type only fails when later read as E.
	 */
	public static <E> List<E> objectArrayToList(Object[] array) {
		Objects.requireNonNull(array);
		List<E> list = new ArrayList<>(array.length);
		for (Object obj : array) {
			list.add((E) obj);
		}
		return list;
	}

	/**
	 * True when the two collections share at least one element.
	 */
	public static <E> boolean containsAny(Collection<E> c1, Collection<E> c2) {
		return !Collections.disjoint(c1, c2);
	}
	
	public static <E> Collection<E> addIfNotNull(Collection<E> collection, E value){
		if(value == null) {
			return collection;
		}
		collection.add(value);
		return collection;
	}
	/**
	 * Adds all of value when it is non-null; the same collection is returned for chaining.
	 */
	public static <E> Collection<E> addIfNotNull(Collection<E> collection, Collection<E> value){
		if(value == null) {
			return collection;
		}
		collection.addAll(value);
		return collection;
	}
	
	/**
	 * Elements are numbered in stream order and grouped by number divided by size, so five
	 * elements with size 2 fall into groups 0, 0, 1, 1, 2, giving batches of two, two and one.
	 * size must be positive; zero throws ArithmeticException once the stream has an element.
	 */
	public static <T> Collection<List<T>> splitOnSize(Collection<T> inputList, int size) {
		final AtomicInteger counter = new AtomicInteger(0);
		return inputList.stream().collect(Collectors.groupingBy(s -> counter.getAndIncrement()/size)).values();
	}
	
	/**
	 * Returns a new sorted list and leaves the input unchanged; every map must hold a non-null
	 * Long under sortBasedOnKey, since each value is unboxed for the comparison.
	 */
	public static List<Map<String,Object>> sortListOfMapWithLong(List<Map<String, Object>> mapToSort, String sortBasedOnKey, boolean isAsc){
		return mapToSort.stream().sorted((e1,e2) -> compareTo((Long)e1.get(sortBasedOnKey) , (Long)e2.get(sortBasedOnKey), isAsc)).collect(Collectors.toList());
	}
	
	private static int compareTo(long longNumber1,long longNumber2,boolean isAsc) {
		return isAsc ? Long.compare(longNumber1, longNumber2) : Long.compare(longNumber2, longNumber1);
	}
	
	/**
	 * Consumes the iterator, which is exhausted afterwards.
	 */
	public static int getCountFromIterator(Iterator<?> iterator) {
		int count = 0;
		while(iterator.hasNext()) {
			iterator.next();
			count++;
		}
		return count;
	}
	
	/**
	 * Collecting from this ordered stream keeps iteration order even when isParallel is true; the
	 * iterator is used up.
	 */
	public static <T> List<T> convertIteratorToList(Iterator<T> iterator,boolean isParallel){
		// 16 is Spliterator.ORDERED
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, 16), isParallel).collect(Collectors.toList());
	
	}
	

}
