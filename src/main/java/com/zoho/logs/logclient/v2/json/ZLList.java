package com.zoho.logs.logclient.v2.json;

import com.zoho.logs.common.json.JacksonLibrary;
import com.zoho.logs.shaded.com.fasterxml.jackson.annotation.JsonValue;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ZLList<E extends Object> extends JSONSerializable {

	private List<E> list;
	private Class listClass = null;

	/**
	 * The constructor leaves an empty JSONList instance created
	 */
	public ZLList(Class<E> clazz) {
		if (!(clazz.equals(Boolean.class) || clazz.equals(Integer.class) || clazz.equals(Long.class)
				|| clazz.equals(Float.class) || clazz.equals(Double.class) || clazz.equals(String.class)
				|| clazz.equals(ZLMap.class) || clazz.equals(ZLList.class))) {
			throw new IllegalArgumentException("The object passed is " + clazz.getName()
					+ " ,Type of the object should be Boolean, Integer, Long, Float, Double, String, ZLMap or ZLList");
		}
		this.list = new ArrayList<E>();
	}

	/**
	 * Constructs a new List containing the elements of the specified parent.
	 *
	 * @param parent The ZLList whose elements are to be placed into the new list
	 */
	public ZLList(ZLList<E> parent) {
		this(parent.list);
	}

	/**
	 * Constructs a new List containing the elements of the specified list.
	 *
	 * @param parent The List whose elements are to be placed into the new list
	 */
	@SuppressWarnings("unchecked")
	@Deprecated
	public ZLList(List parent) {
		this.list = new ArrayList<E>();
		if (parent == null) {
			return;
		}
		parent.forEach(this::validateAndCopy);
		/*
		 * one byte reserved to store ']'
		 */
		setSize(Util.getSerializedSize(list) + 1);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void validateAndCopy(Object value) {
		if (value == null) {
			return;
		} else if (value instanceof Map) {
			this.add((E) new ZLMap((Map) value));
		} else if (value instanceof List) {
			this.add((E) new ZLList((List) value));
		} else if (value instanceof ZLMap) {
			this.add((E) new ZLMap((ZLMap) value));
		} else if (value instanceof ZLList) {
			this.add((E) new ZLList((ZLList) value));
		} else if (value instanceof Boolean || value instanceof Integer || value instanceof Long
				|| value instanceof Float || value instanceof Double || value instanceof String || value instanceof ZLMap
				|| value instanceof ZLList) {
			this.add((E) value);
		} else {
			this.add((E) value.toString());
		}
	}

	/**
	 * Add an element to the list end
	 */
	public ZLList<E> add(E e) {

		Objects.requireNonNull(e);

		this.incrementSize(Util.getSerializedSize(e) + 1);/* one character reserved to store ',' */
		this.list.add(e);
		return this;

	}

	/**
	 * Remove a particular element from list
	 */
	public boolean remove(E e) {
		Objects.requireNonNull(e);
		if (this.list.remove(e)) {
			this.decrementSize(Util.getSerializedSize(e) + 1);
			return true;
		}
		return false;
	}

	/**
	 * Getter for size of the list
	 *
	 * @return {@code int}
	 */
	public int size() {
		return list.size();
	}

	/**
	 * Returns String representation of the ZLList. This result cannot be reused for
	 * any other means
	 *
	 * @return {@code String}
	 */
	@Override
	public String toString() {
		return this.list.toString();
	}
	
	@Override
	public byte[] toByteArray() throws JsonProcessingException {
		return JacksonLibrary.INSTANCE.serializeAsByteArray(this);
	}
	
	@Override
    public byte[] toSmile() throws JsonProcessingException {
        return JacksonLibrary.INSTANCE.serializeAsSmile(this);
    }

	@JsonValue
	private List<E> getList() {
		return list;
	}
	
	/**
     * Getter for an element of the list
     *
     * @param index
     *            of element to be fetched from List
     *
     * @return {@code <E>}
     */
	public E get(int index) {
		return list.get(index);
	}

	/**
	 * Getter for boolean value whether the list is empty or not
	 *
	 * @return {@code boolean}
	 */
	public boolean isEmpty() {
		return list.isEmpty();
	}
}
