/*
 * Contract for a key-value log record that transformation functions read and rewrite through get,
 * has, put, putIfNotNull and remove, and that serialize turns into bytes. The cacheFields overload
 * lets an implementation choose the field order.
 */
package com.zoho.logs.common.format.message;

import java.util.Set;

public interface Message {
	public <U extends Object> U get(String key);

	public void put(String key, Object value);

	public Object remove(String key);

	public Set<String> keySet();

	public Object getMessage();
	
	public byte[] serialize();
	
	public byte[] serialize(String[] cacheFields);

	public boolean has(String key);

	public String toString();

	public void putIfNotNull(String key, Object value);
}
