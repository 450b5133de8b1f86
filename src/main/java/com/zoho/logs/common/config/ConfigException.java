/*
 * Signals an invalid configuration, always with LogException.LogErrorCodes.ERROR, and records the
 * offending key. Nested subclasses add the set of unknown keys, add the definition of a missing
 * key, or mark a disallowed override.
 */
package com.zoho.logs.common.config;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.exception.RuntimeLogException;

import java.util.Set;

/**
 * Thrown if the user supplies an invalid configuration
 */
public class ConfigException extends RuntimeLogException {

    /**
     * Stays null when the exception is built through the private message-only constructor, which
     * only ExtraConfigException uses.
     */
    public String keyName;

    private ConfigException(String message) {
        super(LogException.LogErrorCodes.ERROR, message);
    }

    public ConfigException(String keyName, String message) {
        super(LogException.LogErrorCodes.ERROR, message);
        this.keyName = keyName;
    }

    public ConfigException(String name, Object value, String message) {
        // For name "port", value "abc" and message "bad number" the text is "Invalid value abc for
        // configuration port: bad number"; a null message drops the colon part.
        this(name, "Invalid value " + value + " for configuration " + name + (message == null ? "" : ": " + message));
    }

    public static class ExtraConfigException extends ConfigException {
        public Set<String> extraConfigs;

        public ExtraConfigException(Set<String> extraConfigs, String message) {
            super(message);
            this.extraConfigs = extraConfigs;
        }
    }

    public static class ConfigMissingException extends ConfigException {
        public ConfigDef.ConfigKey def;
        public ConfigMissingException(String keyName, ConfigDef.ConfigKey def, String message) {
            super(keyName, message);
            this.def = def;
        }
    }


    public static class OverrideNotAllowedException extends ConfigException {
        public OverrideNotAllowedException(String keyName, String message) {
            super(keyName, message);
        }
    }
}
