/*
 * Holds one log record as an insertion-ordered map from field name to value, and renders it as
 * quoted, space-separated text. The get, put, remove and has methods act directly on that map.
 * getCSVString builds a String line in map order or in a caller-supplied key order; each value is
 * wrapped in double quotes with inner quotes doubled, then followed by an optional delimiter and a
 * space, and the line ends with a newline, optionally preceded by a quoted end marker. serialize
 * writes the same quoted, space-separated values as bytes, with no delimiter and no line ending.
 */
package com.zoho.logs.common.format.message;

import com.zoho.logs.common.util.IOUtil;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CSVMessage implements Message {
	/**
	 * Order matters here: getCSVString(boolean, String) and serialize() emit values in the order
	 * keys were first put. Putting an existing key again keeps its original position.
	 */
	LinkedHashMap<String, Object> mapMessage = new LinkedHashMap<>();

	private static final byte[] QUOTES_ESCAPED_IN_BYTES = "\"".getBytes();
	private static final byte[] SPACE_IN_BYTES = " ".getBytes();

	@SuppressWarnings("unchecked")
	@Override
	public <U> U get(String key) {
		// getOrDefault with a null default behaves like get. The unchecked cast means a type
		// mismatch only fails at the caller's assignment, as a ClassCastException.
		return (U) mapMessage.getOrDefault(key, null);
	}
	
	@Override
	public Object remove(String key) {
		return mapMessage.remove(key);
	}
	
	@Override
	public void put(String key, Object value) {
		mapMessage.put(key, value);
	}

	@Override
	public void putIfNotNull(String key, Object value) {
		if (value != null) {
			mapMessage.put(key, value);
		}
	}
	
	@Override
	public Set<String> keySet() {
		return mapMessage.keySet();
	}
	
	public String toString() {
		return mapMessage.toString();
	}
	
	@Override
	public Object getMessage() {
		return mapMessage;
	}
	
	@Override
	public boolean has(String key) {
		return mapMessage.containsKey(key);
	}
	
	/**
	 * A null keysOrder falls back to map order. Keys missing from the map produce an empty quoted
	 * field. Example: map {a=1, b=x"y}, keys [b, c, a] and delimiter "," give "x""y", "", "1",
	 * followed by a newline. The delimiter and space also follow the last value.
	 */
	public String getCSVString(Collection<String> keysOrder, boolean includeEOL, String delimiter) {
		if(keysOrder == null) {
			return getCSVString(includeEOL, delimiter);
		}
		StringBuilder sb = new StringBuilder();
		try {
			for(String key : keysOrder) {
				Object value = mapMessage.get(key);
				addValueToStrBuilder(sb, value, delimiter);
			}
			// With includeEOL, the quoted marker acts as one extra final field before the newline.
			sb.append(includeEOL ? "\"-#-EOL-#-\"\n" : "\n");
		} catch (Exception e) {

		}
		return sb.toString();
	}
	
	/**
	 * includeComma true selects "," as the delimiter. False passes null, so values are separated
	 * by single spaces only.
	 */
	public String getCSVString(Collection<String> keysOrder, boolean includeEOL, boolean includeComma) {
		String delimiter = includeComma ? "," : null;
		if(keysOrder == null) {
			return getCSVString(includeEOL, delimiter);
		}
		return getCSVString(keysOrder, includeEOL, delimiter);
	}
		
	/**
	 * Walks the entries in insertion order and uses the same field format as the keyed overload.
	 */
	public String getCSVString(boolean includeEOL, String delimiter) {
		StringBuilder sb = new StringBuilder();
		try {
			Iterator<Map.Entry<String, Object>> iterator = mapMessage.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Object> entry = iterator.next();
				addValueToStrBuilder(sb, entry.getValue(), delimiter);
			}
			sb.append(includeEOL ? "\"-#-EOL-#-\"\n" : "\n");
		} catch (Exception e) {
		}
		return sb.toString();
	}
	
	/**
	 * Null values become an empty quoted field. replaceAll takes a regex, but a lone quote has no
	 * special meaning there, so every quote is simply doubled.
	 */
	private void addValueToStrBuilder(StringBuilder sb, Object valueObj, String delimiter) {
		sb.append("\"");
		if(valueObj == null) {
			sb.append("");
		}else {
			String value = String.valueOf(valueObj);
			value = value.replaceAll("\"", "\"\"");
			sb.append(value);
		}
		sb.append("\"");
		if(delimiter != null) {
			sb.append(delimiter);
		}
		sb.append(" ");
	}

	/**
	 * Unlike getCSVString, a null value is written as the text null through String.valueOf. No
	 * delimiter or newline is added. getBytes uses the platform default charset.
	 */
	@Override
	public byte[] serialize() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			Iterator<Map.Entry<String, Object>> iterator = mapMessage.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Object> entry = iterator.next();
				bos.write(QUOTES_ESCAPED_IN_BYTES);
				bos.write(String.valueOf(entry.getValue()).replace("\"", "\"\"").getBytes());
				bos.write(QUOTES_ESCAPED_IN_BYTES);
				bos.write(SPACE_IN_BYTES);
			}
		} catch (Exception e) {
		} finally {
			IOUtil.closeSilently(bos);
		}
		// Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray after the
		// finally still returns every byte written.
		return bos.toByteArray();
	}
	
	@Override
	public byte[] serialize(String[] keysOrder) {
		if(keysOrder == null) {
			return serialize();
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			for (String key : keysOrder) {
				// A key with no mapping becomes an empty quoted field. A key mapped to null still
				// returns null here and is written as the text null.
				Object value = mapMessage.getOrDefault(key, "");
				byte valueInBytes[];
				// Both branches produce the same bytes; the String branch only skips
				// String.valueOf.
				if(value instanceof String) {
					valueInBytes = ((String) value).replace("\"", "\"\"").getBytes();
				}else {
					valueInBytes = String.valueOf(value).replace("\"", "\"\"").getBytes();
				}
				bos.write(QUOTES_ESCAPED_IN_BYTES);
				bos.write(valueInBytes);
				bos.write(QUOTES_ESCAPED_IN_BYTES);
				bos.write(SPACE_IN_BYTES);
			}
		} catch (Exception e) {
		} finally {
			IOUtil.closeSilently(bos);
		}
		return bos.toByteArray();
	}
}
