package com.zoho.logs.common.config;

/**
 * The type of a configuration value. Strings, as read from a properties file, are trimmed and
 * converted; a value that already has the Java type passes through; null stays null.
 */
public enum Type {

    BOOLEAN(Boolean.class) {
        @Override
        Object fromString(String value) {
            if ("true".equalsIgnoreCase(value)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(value)) {
                return Boolean.FALSE;
            }
            throw new IllegalArgumentException("Expected value to be either true or false");
        }
    },
    STRING(String.class) {
        @Override
        Object fromString(String value) {
            return value;
        }
    },
    INT(Integer.class) {
        @Override
        Object fromString(String value) {
            return Integer.valueOf(value);
        }
    },
    /**
     * A class name, loaded through the context class loader when the thread has one.
     */
    CLASS(Class.class) {
        @Override
        Object fromString(String value) throws ClassNotFoundException {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return Class.forName(value, true, loader != null ? loader : Type.class.getClassLoader());
        }
    };

    private final Class<?> javaType;

    Type(Class<?> javaType) {
        this.javaType = javaType;
    }

    abstract Object fromString(String value) throws Exception;

    /**
     * @throws ConfigException when a string cannot be converted or the value has another Java type
     */
    public Object parse(String name, Object value) throws ConfigException {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            try {
                return fromString(((String) value).trim());
            } catch (Exception e) {
                throw new ConfigException(name, value, "Expected value of type " + this + " (" + e + ")");
            }
        }
        if (javaType.isInstance(value)) {
            return value;
        }
        throw new ConfigException(name, value, "Expected value of type " + this + ", found " + value.getClass().getName());
    }
}
