package com.zoho.logs.logclient.v2.json;

import com.zoho.logs.common.json.JacksonLibrary;
import com.zoho.logs.shaded.com.fasterxml.jackson.annotation.JsonValue;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents logs for single log event. <br>
 *
 * <pre>
 * Implementation details:
 * {@link ZLMap} can be in the format <br>
 *
 *       {@code {"key":"value"}} <br>
 *
 * {@link ZLMap} can also  be nested as below <br>
 *
 *       {@code {"key0": {"key1.key":"value1", "key2":"value2"}}} <br>
 * </pre>
 *
 */
public final class ZLMap extends JSONSerializable {
    public Map<String, Object> map;

    /**
     * @hide
     */
    public ZLMap() {
        this.map = new HashMap<>();
    }

    /**
     * Copy constructor. Entries are copied, and then validate replaces nested ZLMap and ZLList
     * values with new instances built from them.
     */
    ZLMap(ZLMap copy) {
        this.map = new HashMap<>();
        this.addAll(copy);
        this.map.forEach(this::validate);
        // This overwrites whatever size the addAll and validate steps built up along the way.
        this.setSize(copy.serializedSize() + 1);
    }

    /**
     * @hide
     */
    @Deprecated
    public ZLMap(Map<String, Object> map) {
        // The caller's map is used as it is, without copying. Null entries are removed from it,
        // and converted values are written back into it.
        this.map = map;
        for(Iterator<Map.Entry<String, Object>> it = this.map.entrySet().iterator();it.hasNext();){
            Map.Entry<String, Object> entry = it.next();
            if(entry.getValue() == null){
                it.remove();
            }
            // This also runs for removed entries, but validate returns at once on a null value.
            // Writing back to an existing key does not structurally change the map, so the
            // iteration can continue.
            this.validate(entry.getKey(), entry.getValue());
        }
        setSize(Util.getSerializedSize(this.map) + 1);
    }

    @SuppressWarnings("unchecked")
    private void validate(String key, Object val) {
        if (val == null) {
            return;
        }

        if (val instanceof List<?>) {
            this.put(key, new ZLList((List<Object>) val));
        } else if (val instanceof Map<?, ?>) {
            this.put(key, new ZLMap((Map<String, Object>) val));
        } else if (val instanceof ZLList) {
            this.put(key, new ZLList((ZLList) val));
        } else if (val instanceof ZLMap) {
            this.put(key, new ZLMap((ZLMap)val));
        } else if ((val instanceof Boolean) || (val instanceof Integer) || (val instanceof Long) || (val instanceof Float) || (val instanceof Double) || (val instanceof String) || (val instanceof ZLMap) || (val instanceof ZLList)) {

        } else {
            this.put(key, val.toString());
        }
    }

    /**
     * Add a RecordField with boolean
     *
     * @param key
     * @param bool
     * @return
     */
    public ZLMap put(String key, Boolean bool) {
        return this.put0(key, bool);
    }

    /**
     * Add a RecordField with Integer
     *
     * @param key
     * @param integer
     * @return
     */
    public ZLMap put(String key, Integer integer) {
        return this.put0(key, integer);
    }

    /**
     * Add a RecordField with Long
     *
     * @param key
     * @param long1
     * @return
     */
    public ZLMap put(String key, Long long1) {
        return this.put0(key, long1);
    }

    /**
     * Add a RecordField with Float
     *
     * @param key
     * @param float1
     * @return
     */
    public ZLMap put(String key, Float float1) {
        return this.put0(key, float1);
    }

    /**
     * Add a RecordField with Double
     *
     * @param key
     * @param double1
     * @return
     */
    public ZLMap put(String key, Double double1) {
        return this.put0(key, double1);
    }

    /**
     * Add a RecordField with String
     *
     * @param key
     * @param string
     * @return
     */
    public ZLMap put(String key, String string) {
        return this.put0(key, string);
    }

    /**
     * Add a RecordField with ZLMap
     *
     * @param key
     * @param zlmap
     * @return ZLMap result
     */
    public ZLMap put(String key, ZLMap zlmap) {
        return this.put0(key, zlmap);
    }

    /**
     * Add a RecordField with ZLList
     *
     * @param key
     * @param zllist
     * @return ZLMap result
     */
    public ZLMap put(String key, ZLList zllist) {
        return this.put0(key, zllist);
    }

    /**
     * Return the object associated with the specified key.
     *
     * @param key
     * @return Returns the result object
     */
    public Object get(String key) {
        return this.map.get(key);
    }

    /**
     * Return the {@link ZLMap} associated with the specified key.
     *
     * @param key
     * @return {@link ZLMap} result
     */
    public ZLMap getMap(String key) {
        // Throws ClassCastException if the value is not a ZLMap, and returns null if the key is
        // absent.
        return (ZLMap) this.map.get(key);
    }

    /**
     * Return the {@link ZLList} associated with the specified key.
     *
     * @param key
     * @return {@link ZLList} result
     */
    public ZLList getList(String key) {
        // Throws ClassCastException if the value is not a ZLList, and returns null if the key is
        // absent.
        return (ZLList) this.map.get(key);
    }

    /**
     * Return the number of entries in this {@link ZLMap}.
     *
     * @return Returns number of entries of this object in int
     */
    public int size() {
        return this.map.size();
    }

    /**
     * Null values are ignored: the key is neither added nor removed. The old value's share is
     * subtracted before the new one is added, so replacing a key is not counted twice.
     */
    private ZLMap put0(String key, Object value) {
        if (value != null) {
            Object prev = this.map.put(key, value);
            changeSize(key, prev, false);
            changeSize(key, value, true);
        }
        return this;
    }

    /**
     * Returns the keys of this object.
     *
     * @return Returns keys of this object in Set
     */
    public Set<String> keys() {
        return this.map.keySet();
    }

    /**
     * Remove the Record associated with param
     *
     * @param key
     */
    public void remove(String key) {
        // Removing an absent key leaves the size unchanged.
        Object object = this.map.remove(key);
        changeSize(key, object, false);
    }

    /**
     * Remove all records.
     *
     */
    public void removeAll() {
        this.map.clear();
        this.setSize(0 + 3);
    }

    /**
     * One entry counts as the key length, plus 4 fixed characters, plus the value's serialized
     * size. For example, key "ab" with a value of size 5 gives 2 + 4 + 5 = 11. A null value adds
     * nothing.
     */
    private void changeSize(String key, Object prev, boolean incremental) {
        if (prev == null) {
            return;
        }
        long diff = key.length() + 2 + 1 + 1 + Util.getSerializedSize(prev);
        if (incremental) {
            incrementSize(diff);
        } else {
            decrementSize(diff);
        }
    }

    /**
     * Check if the specified Key is present in this object.
     *
     * @param key
     * @return Returns true if the specified key is present
     */
    public boolean contains(String key) {
        return this.map.containsKey(key);
    }

    /**
     * Return the string representation of this object
     *
     * @return Returns string respresentation of this object.
     */
    public String toString() {
        // This is the map's own text form, not JSON.
        return this.map.toString();
    }


    /**
     * Serialize this object as byte array
     *
     * @return Returns byte array
     */
    public byte[] toByteArray() throws JsonProcessingException {
        return JacksonLibrary.INSTANCE.serializeAsByteArray(this);
    }

    public byte[] toSmile() throws JsonProcessingException {
        return JacksonLibrary.INSTANCE.serializeAsSmile(this);
    }

    /**
     *
     * @return Map<String, Object>, underlying map used to persist the value
     */
    @JsonValue
    private Map<String, Object> getMap(){
        return this.map;
    }

    /**
     *
     * @return True if no mapping present
     */
    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Add all key and value from copy map
     *
     * @param copy
     */
    public void addAll(ZLMap copy){
        // This is a shallow copy: values are shared with copy, and each entry's size is counted
        // as put counts it.
        copy.map.forEach(this::put0);
    }

    /**
     * Use this method to fetch a boolean value.
     *
     * @param key
     * @param defaultValue
     * @return The value to which this map maps the specified key, or defaultValue if this map contains no mapping for the key
     */
    public boolean getOrDefaultBoolean(String key, boolean defaultValue) {
        Object actual = map.get(key);
        // A missing key or null value gives defaultValue. A non-Boolean value throws
        // ClassCastException.
        return actual == null ? defaultValue : (Boolean) actual;
    }
}
