/*
 * Supplies the check that ConfigDef.parseValue runs on each parsed or default value, plus
 * ready-made checks for numeric ranges, allowed strings, enum names, URI syntax, class subtypes
 * and non-empty strings. A validator rejects a value by throwing. The NullAllowed variants let
 * null through before delegating to their parent. The validators cast the value to the type they
 * expect without checking it, so a value of another type fails with ClassCastException instead of
 * ConfigException.
 */
package com.zoho.logs.common.config;

import com.zoho.logs.common.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

/**
 * User defined validation logic for configurations.
 */
public interface ConfigValidator {

    /**
     * Perform single configuration validation.
     *
     * @param name
     *            The name of the configuration
     * @param value
     *            The value of the configuration
     * @throws ConfigException
     *             if the value is invalid.
     */
    void ensureValid(String name, Object value) throws ConfigException;

    /**
     * Validates that some value is within a range
     */
    public static class Range implements ConfigValidator {
        private final Number min;
        private final Number max;

        /**
         * Private, so ranges come only from atLeast, which leaves max null for an open upper end,
         * and from between.
         */
        private Range(Number min, Number max) {
            this.min = min;
            this.max = max;
        }

        public static Range atLeast(Number min) {
            return new Range(min, null);
        }

        public static Range between(Number min, Number max) {
            return new Range(min, max);
        }

        @Override
        public void ensureValid(String name, Object o) throws ConfigException {
            // Null is rejected even when both bounds are null.
            if (o == null) {
                throw new ConfigException(name, null, "Value must be non-null");
            }
            Number n = (Number) o;
            // Both bounds are inclusive and compared as doubles: between(1, 10) accepts 10 and
            // rejects 11, and an Integer 5 passes atLeast(4.5).
            if (min != null && n.doubleValue() < min.doubleValue()) {
                throw new ConfigException(name, o, "Value must be at least " + min);
            }
            if (max != null && n.doubleValue() > max.doubleValue()) {
                throw new ConfigException(name, o, "Value must be no more than " + max);
            }
        }

        @Override
        public String toString() {
            // For example, atLeast(1) prints "[1,...]" and between(1, 10) prints "[1,...,10]".
            if (min == null && max == null) {
                return "[...]";
            } else if (min == null) {
                return "[...," + max + "]";
            } else if (max == null) {
                return "[" + min + ",...]";
            } else {
                return "[" + min + ",...," + max + "]";
            }
        }
    }

    public static class ValidList implements ConfigValidator {

        final ValidString validString;

        private ValidList(List<String> validStrings) {
            this.validString = new ValidString(validStrings);
        }

        public static ValidList in(String... validStrings) {
            return new ValidList(Arrays.asList(validStrings));
        }

        @SuppressWarnings("unchecked")
        @Override
        public void ensureValid(final String name, final Object value) throws ConfigException {
            // Each element goes through ValidString, and the first bad one is reported as the
            // value; an empty list passes.
            List<String> values = (List<String>) value;
            for (String string : values) {
                validString.ensureValid(name, string);
            }
        }

        public String toString() {
            return validString.toString();
        }
    }

    public static class ValidString implements ConfigValidator {
        final List<String> validStrings;

        public ValidString(List<String> validStrings) {
            this.validStrings = validStrings;
        }

        public ValidString(String... validStrings) {
            this(Arrays.asList(validStrings));
        }

        @Override
        public void ensureValid(String name, Object o) throws ConfigException {
            String s = (String) o;
            // Matching uses equals, so it is case-sensitive, and null is rejected unless the
            // allowed list contains null.
            if (!validStrings.contains(s)) {
                throw new ConfigException(name, o, "String must be one of: " + StringUtil.combineStrings(", ", validStrings));
            }
        }
    }
    
    
    public static class NullAllowedValidString extends ValidString {
    	 public NullAllowedValidString(List<String> validStrings) {
             super(validStrings);
         }

    	 public NullAllowedValidString(String... validStrings) {
             super(validStrings);
         }
    	 
    	 @Override
         public void ensureValid(String name, Object o) throws ConfigException {
             // Only null skips the check; any other value must still be in the allowed list.
             if(o != null) {
            	 super.ensureValid(name, o);
             }
         }
    }

    public static class ValidEnum<E extends Enum<E>> implements ConfigValidator {
        final Class<E> enumClass;

        public ValidEnum(Class<E> enumClass) {
            this.enumClass = enumClass;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void ensureValid(String name, Object value) throws ConfigException {
            // A value already of the enum type passes; otherwise it is treated as a name, and an
            // unknown name throws IllegalArgumentException from Enum.valueOf rather than
            // ConfigException.
            if (!enumClass.equals(value.getClass())) {
                Enum.valueOf(enumClass, (String) value);
            }
        }
    }

    public static class ValidURI implements ConfigValidator {
        public ValidURI() {}

        @Override
        public void ensureValid(String name, Object value) throws ConfigException {
            try {
                // The parsed URI is discarded, so only its syntax matters. A null value throws
                // NullPointerException from the URI constructor, which NullAllowedValidURI avoids.
                new URI((String) value);
            } catch (URISyntaxException e) {
                throw new ConfigException(name, value, "Invalid URI configured");
            }
        }
    }
    
    public static class NullAllowedValidURI extends ValidURI {
        public NullAllowedValidURI() {}

        @Override
        public void ensureValid(String name, Object value) throws ConfigException {
            if(value != null) {
            	super.ensureValid(name, value);
            }
        }
    }

    public static class ValidClass<E> implements ConfigValidator {
        final public Class<E> superClass;

        public ValidClass(Class<E> superClass) {
            this.superClass = superClass;
        }

        @Override
        public void ensureValid(String name, Object value) throws ConfigException {
            // Passes when the class is the declared one or any subtype, e.g.
            // ValidClass(Runnable.class) accepts Thread.class.
            if (!superClass.isAssignableFrom((Class<?>) value)) {
                throw new ConfigException(name, value, "Class must implement " + superClass.getName());
            }
        }

        public String getSuperClass() {
            // Class.toString adds a kind prefix, e.g. "interface java.lang.Runnable".
            return superClass.toString();
        }
    }

    public static class NonEmptyString implements ConfigValidator {
        @Override
        public void ensureValid(String name, Object o) throws ConfigException {
            String s = (String) o;
            // Null and whitespace-only strings pass; only the empty string fails.
            if (s != null && s.isEmpty()) {
                throw new ConfigException(name, o, "String must be non-empty");
            }
        }

        @Override
        public String toString() {
            return "non-empty string";
        }
    }
}
