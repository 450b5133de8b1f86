package com.zoho.logs.common.config;

import com.zoho.logs.common.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * This class is used for specifying the set of expected configurations. For each configuration, you can specify the name, the type, the default value, a validator and whether overrides and dynamic changes are allowed.
 */
public class ConfigDef {

    /**
     * Compared by identity; use it as the default to make a key required.
     */
    public static final Object NO_DEFAULT_VALUE = new Object();

    /**
     * Insertion order is kept, so parse checks keys, and reports the first missing one, in
     * definition order.
     */
    private final Map<String, ConfigKey> configKeys = new LinkedHashMap<>();

    public ConfigDef define(ConfigKey key) {
        if (configKeys.containsKey(key.name))
            throw new ConfigException(key.name, "Configuration " + key.name + " is defined twice.");
        configKeys.put(key.name, key);
        return this;
    }

    /**
     * Define a new configuration with no additional validation logic
     *
     * @param name
     *            The name of the config parameter
     * @param type
     *            The type of the config
     * @param defaultValue
     *            The default value to use if this config isn't present
     * @return This ConfigDef so you can chain calls
     */
    public ConfigDef define(String name, Type type, Object defaultValue) {
        return define(name, type, defaultValue, null);
    }

    /**
     * Define a new configuration
     *
     * @param name
     *            The name of the config parameter
     * @param type
     *            The type of the config
     * @param defaultValue
     *            The default value to use if this config isn't present
     * @param validator
     *            A Validator object used to determine if config value is correct
     * @return This ConfigDef so you can chain calls
     */
    public ConfigDef define(String name, Type type, Object defaultValue, ConfigValidator validator) {
        return define(new ConfigKey(name, type, defaultValue, validator));
    }

    public ConfigDef define(String name, Type type, Object defaultValue, ConfigValidator validator, boolean overrideAllowed, boolean dynamicAllowed) {
        return define(new ConfigKey(name, type, defaultValue, validator, overrideAllowed, dynamicAllowed));
    }

    /**
     * Parse and validate configs against this configuration definition. The input is a map of configs. It is expected that the keys of the map are strings, but the values can either be strings or they may already be the appropriate types (e.g. a boolean or string)
     *
     * @param props
     *            The configs to parse and validate
     * @return Parsed and validated configs. The key will be the config name and the value will be the value parsed into the appropriate type (e.g. string, boolean, int, etc.)
     */
    public Map<String, Object> parse(Map<String, ?> props) {
        return parse(props, "", "");
    }

    public Map<String, Object> parse(Map<String, ?> props, String prefix, String override) {
        // Consumed entries are removed from this copy; anything left at the end is an extra
        // config.
        Map<String, ?> copy = new HashMap<>(props);
        /* parse all known keys */
        Map<String, Object> values = new HashMap<>();
        for (ConfigKey key : configKeys.values()) {
            // Java evaluates arguments left to right, so containsKey runs before remove takes the
            // entry. A key given as null counts as set and is parsed, not defaulted.
            values.put(key.name, parseValue(key, copy.containsKey(prefix + key.name), prefix + key.name, copy.remove(prefix + key.name), false));
        }
        /* parse all overrides */
        Iterator<? extends Map.Entry<String, ?>> iterator = copy.entrySet().iterator();
        // For example, prefix "agent." and override "override." give "agent.override.".
        String overridePrefix = prefix + override;
        // If the StringUtil check fails the loop is skipped, and every unconsumed key is reported
        // as extra.
        while (StringUtil.isNotEmpty(overridePrefix) && iterator.hasNext()) {
            Map.Entry<String, ?> entry = iterator.next();
            if (entry.getKey().startsWith(overridePrefix)) {
                String keyWithNoPrefix = entry.getKey().substring(overridePrefix.length());
                // "agent.override.kafka.port" gives "kafka.port", then "port". With no dot,
                // indexOf is -1 and the whole remainder is the key name.
                String keyWithNoSecondaryPrefix = keyWithNoPrefix.substring(keyWithNoPrefix.indexOf('.') + 1);
                ConfigKey key = configKeys.get(keyWithNoSecondaryPrefix);
                // An override naming an undefined key is left in copy and becomes an extra.
                if (Objects.nonNull(key) && configKeys.containsKey(keyWithNoSecondaryPrefix)) {
                    // Stored as override plus remainder, e.g. "override.kafka.port", which is the
                    // form AbstractConfig looks up.
                    values.put(override + keyWithNoPrefix, parseValue(configKeys.get(keyWithNoSecondaryPrefix), true, entry.getKey(), entry.getValue(), true));
                    iterator.remove();
                }
            } else {
                // Keys outside the prefix are dropped; undefined keys under it stay and fail as
                // extras. An empty prefix drops all of them.
                if(StringUtil.isEmpty(prefix) || !entry.getKey().startsWith(prefix)) {
                    iterator.remove();
                }
            }
        }
        /* check if there are any extra configs */
        if (!copy.isEmpty()) {
            throw new ConfigException.ExtraConfigException(copy.keySet(), "Extra configs \"" + copy.keySet() + "\" found!");
        }
        return values;
    }

    /**
     * Parse a value according to its expected type.
     *
     * @param key
     *            The config key
     * @param value
     *            The config value
     * @return The parsed object
     */
    Object parseValue(ConfigKey key, boolean isSet, String fullKey, Object value, boolean isOverride) throws ConfigException {
        // Checked before parsing, so a disallowed override fails whatever its value.
        if (isOverride && !key.overrideAllowed) {
            throw new ConfigException.OverrideNotAllowedException(fullKey, "Override not allowed for \"" + key.name + "\".");
        }
        Object parsedValue;
        if (isSet) {
            parsedValue = parseType(key.name, value, key.type);
        } else if (NO_DEFAULT_VALUE.equals(key.defaultValue)) {
            throw new ConfigException.ConfigMissingException(fullKey, key, "Missing required configuration \"" + key.name + "\" which has no default value For more details please visit https://docs.example/logagent/article/logging-properties");
        } else {
            // Defaults skip parseType, so they must already have the target type.
            parsedValue = key.defaultValue;
        }
        // Defaults are validated too, including a null default.
        if (key.validator != null) {
            key.validator.ensureValid(key.name, parsedValue);
        }
        return parsedValue;
    }

    /**
     * Parse a value according to its expected type.
     *
     * @param name
     *            The config name
     * @param value
     *            The config value
     * @param type
     *            The expected type
     * @return The parsed object
     */
    public static Object parseType(String name, Object value, Type type) throws ConfigException {
        return type.parse(name, value);
    }

    public Map<String, ConfigKey> configKeys() {
        return configKeys;
    }

    public static class ConfigKey {

        public final String name;
        public final Type type;
        public final Object defaultValue;
        public final ConfigValidator validator;
        public final boolean overrideAllowed;
        public final boolean dynamicAllowed;

        public ConfigKey(String name, Type type, Object defaultValue, ConfigValidator validator) {
            // Neither overrides nor dynamic changes are allowed for keys built this way.
            this(name, type, defaultValue, validator, false, false);
        }

        public ConfigKey(String name, Type type, Object defaultValue, ConfigValidator validator, boolean overrideAllowed, boolean dynamicAllowed) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.overrideAllowed = overrideAllowed;
            this.dynamicAllowed = dynamicAllowed;
        }

    }
}
