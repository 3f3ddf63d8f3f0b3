package com.dralatec.traceback;

import java.util.List;

/**
 * Describes a field to find by its type and modifiers.
 */
public interface FieldDefinition {

    Class getTypeToFind();

    int getSkipFields();

    boolean shouldSearchForExactType();

    int getModifiersToInclude();

    int getModifiersToExclude();

    boolean shouldSearchInSuperclass();

    int getSuperLevelLimit();

    List<Class> getTypesToIgnore();
}
