/*
 * Holds a configuration that is parsed once, at construction, against a ConfigDef, and serves
 * typed reads of the parsed values. The constructor hands the raw map, a key prefix and an
 * override prefix to ConfigDef.parse, and the map it returns backs every getter. The typed getters
 * only cast what that map holds. The two-argument getters first look for an override-qualified key
 * and fall back to the plain key. Equality and hashing look only at the raw input map.
 */
package com.zoho.logs.common.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbstractConfig {

    /* the original values passed in by the user */
    private final Map<String, ?> originals;
    /* the parsed values */
    private final Map<String, Object> values;
    /* the definition the values were parsed against */
    private final ConfigDef definition;

    public AbstractConfig(ConfigDef definition, Map<String, ?> originals) {
        // With both prefixes empty, ConfigDef.parse skips its override pass, so any input key the
        // definition does not declare is left over and raises ExtraConfigException.
        this(definition, originals, "", "");
    }

    public AbstractConfig(ConfigDef definition, Map<String, ?> originals, String prefix, String overridePrefix) {
        /* check that all the originals we are given are names known to the configuration */
        /* store the originals and parse the values */
        this.originals = originals;
        // Parsing happens here, so a missing required key, an extra key or a disallowed override
        // makes construction fail with a ConfigException subclass.
        this.values = definition.parse(this.originals, prefix, overridePrefix);
        this.definition = definition;
    }

    protected Object get(String key) {
        // An unknown name throws instead of returning null, while a defined key whose default is
        // null still returns null.
        if (!values.containsKey(key)) {
            throw new ConfigException(key, String.format("Unknown configuration '%s'", key));
        }
        return values.get(key);
    }

    public Short getShort(String key) {
        // Casts without checking, so asking for the wrong type, e.g. getShort on an Integer-typed
        // key, throws ClassCastException.
        return (Short) get(key);
    }

    public Integer getInt(String key) {
        return (Integer) get(key);
    }

    public Long getLong(String key) {
        return (Long) get(key);
    }

    public Double getDouble(String key) {
        return (Double) get(key);
    }

    @SuppressWarnings("unchecked")
    public List<String> getList(String key) {
        return (List<String>) get(key);
    }

    public Boolean getBoolean(String key) {
        return (Boolean) get(key);
    }

    public String getString(String key) {
        return (String) get(key);
    }

    public Class<?> getClass(String key) {
        return (Class<?>) get(key);
    }

    public <E extends Enum<E>> E getEnum(String key, Class<E> enumClass) {
        // The stored string must match a constant name exactly, otherwise Enum.valueOf throws
        // IllegalArgumentException.
        return Enum.valueOf(enumClass, this.getString(key));
    }

    protected Object get(String overrideName, String key) {
        // For overrideName "sinkA" and key "batch.size" this looks up "override.sinkA.batch.size"
        // and, if that is absent, returns the plain "batch.size" value.
        String overrideKey = OVERRIDE_PREFIX + overrideName + "." + key;
        if (values.containsKey(overrideKey)) {
            return values.get(overrideKey);
        }
        return get(key);
    }

    public Short getShort(String overrideName, String key) {
        return (Short) get(overrideName, key);
    }

    public Integer getInt(String overrideName, String key) {
        return (Integer) get(overrideName, key);
    }

    public Long getLong(String overrideName, String key) {
        return (Long) get(overrideName, key);
    }

    public Double getDouble(String overrideName, String key) {
        return (Double) get(overrideName, key);
    }

    @SuppressWarnings("unchecked")
    public List<String> getList(String overrideName, String key) {
        return (List<String>) get(overrideName, key);
    }

    public Boolean getBoolean(String overrideName, String key) {
        return (Boolean) get(overrideName, key);
    }

    public String getString(String overrideName, String key) {
        return (String) get(overrideName, key);
    }

    public Class getClass(String overrideName, String key) {
        return (Class) get(overrideName, key);
    }

    public <E extends Enum<E>> E getEnum(String overrideName, String key, Class<E> enumClass) {
        return Enum.valueOf(enumClass, this.getString(overrideName, key));
    }

    public Type typeOf(String key) {
        // Unlike get, an unknown key yields null here rather than an exception.
        ConfigDef.ConfigKey configKey = definition.configKeys().get(key);
        if (configKey == null) {
            return null;
        }
        return configKey.type;
    }

    public Map<String, Object> originals() {
        // Returns a fresh map, so callers can change it without touching this config.
        Map<String, Object> copy = new HashMap<>(originals);
        return copy;
    }

    public Map<String, ?> values() {
        return new HashMap<>(values);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        AbstractConfig that = (AbstractConfig) o;
        // Configs of the same class built from equal maps count as equal even if their definitions
        // or prefixes differ.
        return originals.equals(that.originals);
    }

    @Override
    public int hashCode() {
        return originals.hashCode();
    }

    public static final String OVERRIDE_PREFIX = "override.";
}
