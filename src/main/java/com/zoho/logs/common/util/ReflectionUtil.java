/*
 * Reflection helpers that look up declared methods, fields and constructors, make them accessible,
 * and then read, write or invoke them. getField and getMethod are the shared lookups that the
 * value and invocation helpers build on. The static initializer fetches the modifiers field of
 * Field itself once. The two final-field setters use it to clear a Field's FINAL bit before
 * writing, and do nothing if that lookup failed.
 */
package com.zoho.logs.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectionUtil {

    private static final Field MODIFIERS_FIELD;

    static {
        // NoSuchFieldException is swallowed when the running JVM does not expose this field, which
        // leaves MODIFIERS_FIELD null.
        Field modifiersField = null;
        try {
            modifiersField = Field.class.getDeclaredField("modifiers");
            modifiersField.setAccessible(true);
        } catch (NoSuchFieldException ex) {
        }
        MODIFIERS_FIELD = modifiersField;
    }

    public static <T> Class<T> getClassWithoutInit(String className) throws ClassNotFoundException {
        // Because initialize is false, the class's static initializers do not run yet; the class
        // is resolved through this class's loader.
        return (Class<T>) Class.forName(className, false, ReflectionUtil.class.getClassLoader());
    }

    public static Method getMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException, SecurityException {
        // getDeclaredMethod finds only methods declared on clazz itself, not inherited ones, but
        // it does include private ones.
        Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    public static Object invokeStaticMethod(Class<?> clazz, String methodName) throws Exception {
        // getDeclaredMethod treats a null parameterTypes array as no parameters, so this finds and
        // calls a no-argument static method.
        return invokeStaticMethod(clazz, methodName, null, (Object[]) null);
    }

    public static Object invokeStaticMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes, Object... args)
            throws Exception {
        // The null target works only for static methods; for an instance method, invoke throws
        // NullPointerException.
        return getMethod(clazz, methodName, parameterTypes).invoke(null, args);
    }

    public static Field getField(Class<?> clazz, String fieldName) throws NoSuchFieldException, SecurityException {
        Field field = clazz.getDeclaredField(fieldName);
        if (!field.isAccessible()) {
            field.setAccessible(true);
        }
        return field;
    }

    public static boolean isClassPresent(String className) {
        try {
            // Unlike the overload that takes a loader, this form initializes the class and runs
            // its static initializers.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException cnfe) {
            return false;
        }
    }

    public static boolean isClassPresent(String className, ClassLoader loader) {
        try {
            Class.forName(className, false, loader);
            return true;
        } catch (ClassNotFoundException cnfe) {
            return false;
        }

    }

    public static <T> T getPrivateFieldValue(Object object, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        // Only the runtime class is searched, so a field declared in a superclass throws
        // NoSuchFieldException; the overload that takes clazz handles that case.
        Field field = getField(object.getClass(), fieldName);
        return getFieldValue(object, field);
    }

    public static <T> T getPrivateFieldValue(Object object, Class<?> clazz, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        Field field = getField(clazz, fieldName);
        return getFieldValue(object, field);
    }

    public static <T> T getFieldValue(Object object, Field field) throws IllegalAccessException {
        return (T) field.get(object);
    }

    public static void setPrivateFinalField(Object object, Field field, Object newValue) throws IllegalAccessException {
        if (MODIFIERS_FIELD == null) {
            return;
        }
        // Clearing FINAL on this Field object lets field.set write a final field, and the change
        // stays on that Field instance afterwards.
        MODIFIERS_FIELD.setInt(field, field.getModifiers() & ~Modifier.FINAL);
        if (!field.isAccessible()) {
            field.setAccessible(true);
        }
        field.set(object, newValue);
    }

    public static <T> T getAndSetPrivateFinalField(Object object, Field field, Object newValue) throws IllegalAccessException {
        if (MODIFIERS_FIELD == null) {
            // Returns null both when the modifiers field is unavailable and when the old value was
            // null.
            return null;
        }
        MODIFIERS_FIELD.setInt(field, field.getModifiers() & ~Modifier.FINAL);
        if (!field.isAccessible()) {
            field.setAccessible(true);
        }
        T t = getFieldValue(object, field);
        field.set(object, newValue);
        return t;
    }

    public static Object invokeDefConstructor(String clsName) throws Exception {

        // A null parameter list selects the no-argument constructor, and setAccessible lets it run
        // even if it is private.
        Constructor<?> constructor = Class.forName(clsName).getDeclaredConstructor(null);
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

}
