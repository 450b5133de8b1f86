/*
 * Static helpers that read map values as a chosen type, test maps for emptiness, gather repeated
 * values under one key, and fetch a map's first key, value or entry. The plain getters cast and
 * fail on a wrong type. The overloads that take a default fall back to it when the value is
 * absent, or, for String and Boolean, when it is of another type.
 */
package com.zoho.logs.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MapUtil {

    public static String getValueAsString(Map<?, ?> map, Object key) {
        // Throws ClassCastException when the value is not a String; an absent key gives null.
        return (String) map.get(key);
    }

    public static String getValueAsString(Map<?, ?> map, Object key, String defaultValue) {
        Object val = map.get(key);
    	// Any non-String value gives the default, so 5 stored as an Integer returns defaultValue,
    	// not "5".
    	if(val instanceof String) {
    		return (String) val;
    	}
    	return defaultValue;
    }

    public static Boolean getValueAsBoolean(Map<?, ?> map, Object key) {
        return (Boolean) map.get(key);
    }

    public static Boolean getValueAsBoolean(Map<?, ?> map, Object key, Boolean defaultValue) {
        Object val = map.get(key);
    	if(val instanceof Boolean) {
    		return (Boolean) val;
    	}
    	return defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getValueAsList(Map<String, ?> map, String key) {
        // Unchecked cast: element types are not checked here, so a wrong T only fails where the
        // elements are used.
        return (List<T>) map.get(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> getValueAsArrayList(Map<String, ?> map, String key) {
        // A List that is not an ArrayList, such as a LinkedList, throws ClassCastException.
        return (ArrayList<T>) map.get(key);
    }

    @SuppressWarnings("unchecked")
    public static <E, T> Map<E, T> getValueAsMap(Map<String, ?> map, String key) {
        return (Map<E, T>) map.get(key);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return ((map == null) || map.isEmpty());
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return (!isEmpty(map));
    }

    public static Double getValueAsDouble(Map<String, ?> map, String key) {
        Object val = map.get(key);
    	if(val instanceof Double) {
    		return (Double) val; 
    	}
    	else {
    		// Other Number types convert, so Integer 3 gives 3.0; an absent key throws
    		// NullPointerException and a non-Number throws ClassCastException.
    		return ((Number) val).doubleValue();
    	}
    }

    public static Long getValueAsLong(Map<String, ?> map, String key) {
        Object val = map.get(key);
        if(val instanceof Long) {
            return (Long) val; 
        }
        else {
            return ((Number) val).longValue();
        }
    }

    public static Long getValueAsLong(Map<String, ?> map, String key, Long defaultVal) {
        Object val = map.get(key);
        if(val instanceof Long) {
            return (Long) val;
        }
        else {
            // Only an absent or null value takes defaultVal; a Double 2.9 truncates to 2 and a
            // non-Number still throws ClassCastException.
            return val != null ? ((Number) val).longValue() : defaultVal;
        }
    }

    public static Integer getValueAsInt(Map<String, ?> map, String key) {
        Object val = map.get(key);
        if(val instanceof Integer) {
            return (Integer) val; 
        }
        else {
            // intValue keeps the low 32 bits, so a Long 4294967297 becomes 1.
            return ((Number) val).intValue();
        }
    }

	public static Integer getValueAsInt(Map<String, ?> map, String key, int defaultVal) {
		Object val = map.get(key);
		if (val instanceof Integer) {
			return (Integer) val;
		} else {
			return val != null ? ((Number) val).intValue() : defaultVal;
		}
	}

    public static void accumulate(Map map, Object key, Object value) {
		// An absent key stores [value]; a scalar "a" followed by "b" becomes ["a", "b"]; an
		// existing ArrayList is appended in place. A List of another class counts as a scalar and
		// ends up nested in a new list.
		Object currentValue = map.get(key);
		if (!(currentValue instanceof ArrayList)) {
			ArrayList<Object> list = new ArrayList<Object>();
			if (currentValue != null)
				list.add(currentValue);
			list.add(value);
			map.put(key, list);
		} else {
			((ArrayList<Object>) currentValue).add(value);
		}
	}

    public static void remove(Map<?,?> map, Collection<?> keys){
        for(Object key: keys){
            map.remove(key);
        }
    }


    
	public static boolean containsAnyKey(Map<?, ?> map, Collection<?> keys) {
		if (MapUtil.isEmpty(map)) {
			// A null or empty map returns false before keys is touched.
			return false;
		}
		for (Object key : keys) {
			if (map.containsKey(key)) {
				return true;
			}
		}
		return false;
	}

	public static Object getFirstKey(Map<?, ?> dcIDVsDfsReadWriteEnable) {
		// "First" follows the map's iteration order; an empty map throws NoSuchElementException
		// from Optional.get, and a null first element throws NullPointerException from findFirst.
		return dcIDVsDfsReadWriteEnable.keySet().stream().findFirst().get();
	}


	public static Object getFirstVal(Map<?, ?> dcIDVsDfsReadWriteEnable) {
		return dcIDVsDfsReadWriteEnable.values().stream().findFirst().get();
	}

	public static Map.Entry<?, ?> getFirstEntry(Map<?, ?> map) {
		return map.entrySet().stream().findFirst().get();
	}

	public static <K, V> V getOrDefault(Map<K, V> map, K key, V defaultValue) {
		if (isNotEmpty(map)) {
			// A key that is present but mapped to null returns null, following Map.getOrDefault.
			return map.getOrDefault(key, defaultValue);
		}
		return defaultValue;
	}
}
