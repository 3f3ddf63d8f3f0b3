/*
 * Pairs an object with one of its fields so the field can be read and written by reflection.
 */
package com.dralatec.traceback;

import java.lang.reflect.Field;

/**
 * A field of an object, read and written by reflection.
 */
public class ObjectField {

    private final Object object;
    private final Field field;

    public ObjectField(Object object, Field field) {
        this.object = object;
        this.field = field;
        // Set once here so getValue and setValue also work on private fields.
        field.setAccessible(true);
    }

    public Field getField() {
        return field;
    }

    public Object getValue() {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            // Gives null on failure, indistinguishable from a field holding null.
            return null;
        }
    }

    public void setValue(Object value) throws IllegalAccessException {
        field.set(object, value);
    }
}
