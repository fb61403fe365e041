package com.norlelio.core.v1.utils;

/**
 * Reads class members by name.
 */
public class ReflectionUtils {

    private ReflectionUtils() {}

    /**
     * Returns the value of the named public static field of the target class, as fieldType.
     */
    public static <T> T getStaticField(String fieldName, Class targetClass, Class<T> fieldType) {
        try {
            return fieldType.cast(targetClass.getField(fieldName).get(null));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("Unable to read the static field "+fieldName+
                " of class "+targetClass.getName(), e);
        }
    }
}
