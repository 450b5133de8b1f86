package com.zoho.logs.common.jsonorg;

import com.zoho.logs.common.json.JacksonLibrary;
import com.zoho.logs.common.util.Validator;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A JSON array, read and written through Jackson (JsonOrgModule) like {@link JSONObject}. The key
 * validator is not used by the array itself; objects read inside it get it.
 */
public class JSONArray implements Iterable<Object> {

    private final List<Object> list = new ArrayList<>();
    private final Validator<String, Object> keyValidator;

    public JSONArray() {
        this((Validator<String, Object>) null);
    }

    public JSONArray(Validator<String, Object> keyValidator) {
        this.keyValidator = keyValidator;
    }

    public JSONArray(String source) {
        this();
        JSONObject.read(this, false, reader -> reader.readValue(source));
    }

    public JSONArray(InputStream source) {
        this();
        JSONObject.read(this, false, reader -> reader.readValue(source));
    }

    public JSONArray(File source) {
        this();
        JSONObject.read(this, false, reader -> reader.readValue(source));
    }

    /**
     * Appends the value; integers are stored as Long as in {@link JSONObject}.
     */
    public JSONArray put(Object value) {
        list.add(JSONObject.normalize(value));
        return this;
    }

    public Object get(int index) {
        return list.get(index);
    }

    public JSONObject getJSONObject(int index) {
        return JSONObject.as(JSONObject.class, get(index), "JSONArray[" + index + "]");
    }

    public long getLong(int index) {
        return JSONObject.toNumber(get(index)).longValue();
    }

    /**
     * Any value is taken as its text, numbers included.
     */
    public String getString(int index) {
        return get(index).toString();
    }

    public int length() {
        return list.size();
    }

    public Validator<String, Object> getKeyValidator() {
        return keyValidator;
    }

    @Override
    public Iterator<Object> iterator() {
        return list.iterator();
    }

    /**
     * @return compact JSON text
     */
    @Override
    public String toString() {
        try {
            return JacksonLibrary.MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }
}
