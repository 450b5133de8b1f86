package com.zoho.logs.common.jsonorg;

import com.zoho.logs.common.json.JacksonLibrary;
import com.zoho.logs.common.util.JSONUtil;
import com.zoho.logs.common.util.Validator;
import com.zoho.logs.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.logs.shaded.com.fasterxml.jackson.databind.ObjectReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object: an insertion-ordered map from keys to values, read and written through Jackson
 * (JsonOrgModule). Byte arrays may hold JSON text or Smile. When a key validator is set, every key
 * put is checked by it, also the keys of nested objects read along with this one. Integer numbers
 * are stored as Long, whether put or parsed.
 */
public class JSONObject {

    /**
     * JSON null as a value (kept in arrays); written as null.
     */
    public static final Object NULL = new Object() {
        @Override
        public String toString() {
            return "null";
        }
    };

    private final Map<String, Object> map = new LinkedHashMap<>();
    private final Validator<String, Object> keyValidator;
    private boolean modified;

    public JSONObject() {
        this((Validator<String, Object>) null);
    }

    public JSONObject(Validator<String, Object> keyValidator) {
        this.keyValidator = keyValidator;
    }

    public JSONObject(String source) {
        this(source, null);
    }

    public JSONObject(String source, Validator<String, Object> keyValidator) {
        this(keyValidator);
        read(this, false, reader -> reader.readValue(source));
        modified = false;
    }

    /**
     * @param source JSON text in UTF-8 or Smile
     */
    public JSONObject(byte[] source) {
        this(source, null);
    }

    public JSONObject(byte[] source, Validator<String, Object> keyValidator) {
        this(keyValidator);
        read(this, JSONUtil.isSmileFormat(source), reader -> reader.readValue(source));
        modified = false;
    }

    public JSONObject(InputStream source) {
        this();
        read(this, false, reader -> reader.readValue(source));
        modified = false;
    }

    public JSONObject(File source) {
        this();
        read(this, false, reader -> reader.readValue(source));
        modified = false;
    }

    /**
     * Entries with a null value are left out.
     */
    public JSONObject(Map<?, ?> source) {
        this();
        source.forEach((key, value) -> put(String.valueOf(key), value));
    }

    /**
     * Takes the values of the bean's public getters (getX and isX, without arguments), named as
     * bean properties ("getOrgID" gives "orgID", "getIP" gives "IP"). Getters that throw or return
     * null are left out.
     */
    public JSONObject(Object bean) {
        this();
        for (Method method : bean.getClass().getMethods()) {
            String name = method.getName();
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || method.getParameterCount() > 0 || method.getReturnType() == void.class
                    || Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class) {
                continue;
            }
            String key = name.substring(prefix);
            if (key.length() == 1 || !Character.isUpperCase(key.charAt(1))) {
                key = key.substring(0, 1).toLowerCase(Locale.ROOT) + key.substring(1);
            }
            try {
                put(key, method.invoke(bean));
            } catch (ReflectiveOperationException e) {
                // a getter that fails is left out
            }
        }
    }

    /**
     * Stores the value under the key, replacing any previous one; a null value removes the key.
     *
     * @throws JSONException if the key validator rejects the key
     */
    public JSONObject put(String key, Object value) {
        if (value == null) {
            remove(key);
            return this;
        }
        if (keyValidator != null) {
            try {
                keyValidator.validate(key);
            } catch (Exception e) {
                throw new JSONException("Invalid key \"" + key + "\": " + e.getMessage(), e);
            }
        }
        map.put(key, normalize(value));
        modified = true;
        return this;
    }

    public Object remove(String key) {
        modified = true;
        return map.remove(key);
    }

    /**
     * @throws JSONException if the key is absent
     */
    public Object get(String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new JSONException("JSONObject[\"" + key + "\"] not found.");
        }
        return value;
    }

    /**
     * @return the value, or null if the key is absent
     */
    public Object opt(String key) {
        return map.get(key);
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    /**
     * Any value is taken as its text, numbers included.
     */
    public String getString(String key) {
        return get(key).toString();
    }

    public String optString(String key) {
        return optString(key, "");
    }

    /**
     * @return the value as text, or defaultValue if the key is absent or its value is JSON null
     */
    public String optString(String key, String defaultValue) {
        Object value = map.get(key);
        return value == null || value == NULL ? defaultValue : value.toString();
    }

    /**
     * Accepts Boolean values and the strings "true" and "false" in any case.
     */
    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())) {
            return Boolean.parseBoolean(value.toString());
        }
        throw new JSONException("JSONObject[\"" + key + "\"] is not a Boolean.");
    }

    public int getInt(String key) {
        return toNumber(get(key)).intValue();
    }

    public long getLong(String key) {
        return toNumber(get(key)).longValue();
    }

    /**
     * @return the value as a number, or 0 if the key is absent or its value is not a number
     */
    public int optInt(String key) {
        return (int) optLong(key);
    }

    public long optLong(String key) {
        Object value = map.get(key);
        try {
            return value == null ? 0 : toNumber(value).longValue();
        } catch (JSONException e) {
            return 0;
        }
    }

    public JSONObject getJSONObject(String key) {
        return as(JSONObject.class, get(key), "JSONObject[\"" + key + "\"]");
    }

    public JSONArray getJSONArray(String key) {
        return as(JSONArray.class, get(key), "JSONObject[\"" + key + "\"]");
    }

    public int length() {
        return map.size();
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    public Iterator<String> keys() {
        return map.keySet().iterator();
    }

    public Validator<String, Object> getKeyValidator() {
        return keyValidator;
    }

    /**
     * @return true after any put or remove since this object was parsed or since the last
     *         {@link #resetModifiedFlag()}; changes inside nested objects do not count
     */
    public boolean isModified() {
        return modified;
    }

    public void resetModifiedFlag() {
        modified = false;
    }

    /**
     * @return compact JSON text in UTF-8
     */
    public byte[] toByteArray() {
        try {
            return JacksonLibrary.INSTANCE.serializeAsByteArray(this);
        } catch (JsonProcessingException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    public byte[] toSmile() {
        try {
            return JacksonLibrary.INSTANCE.serializeAsSmile(this);
        } catch (JsonProcessingException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    /**
     * @return compact JSON text
     */
    @Override
    public String toString() {
        return new String(toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Reads the source into a JSONObject or JSONArray through the reader handed to it; failures of
     * the source or of the key validator come out as JSONException.
     */
    static void read(Object into, boolean smile, Source source) {
        try {
            source.readWith(JacksonLibrary.INSTANCE.readerInto(into, smile));
        } catch (IOException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    interface Source {
        Object readWith(ObjectReader reader) throws IOException;
    }

    /**
     * Integer, Short and Byte become Long, so an integer reads back as the same type however it
     * was stored or parsed (Jackson gives Integer for small numbers).
     */
    static Object normalize(Object value) {
        return value instanceof Integer || value instanceof Short || value instanceof Byte ? (Object) ((Number) value).longValue() : value;
    }

    /**
     * Numbers as they are; strings parsed as decimal numbers.
     */
    static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new JSONException("Value " + value + " is not a number.", e);
        }
    }

    static <T> T as(Class<T> type, Object value, String where) {
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        throw new JSONException(where + " is not a " + type.getSimpleName() + ".");
    }
}
