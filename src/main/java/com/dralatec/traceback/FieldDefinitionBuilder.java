/*
 * Declares a chained builder: each setter returns the builder so calls can be strung together, and
 * build yields the FieldDefinition that IAgent's getFields and getObject methods take to choose
 * fields.
 */
package com.dralatec.traceback;

/**
 * Builds a field definition.
 */
public interface FieldDefinitionBuilder {

    FieldDefinitionBuilder setTypeToFind(Class type);

    FieldDefinitionBuilder skipFields(int count);

    FieldDefinitionBuilder searchForExactType(boolean exact);

    FieldDefinitionBuilder addModifiersToInclude(int modifiers);

    FieldDefinitionBuilder addModifiersToExclude(int modifiers);

    FieldDefinitionBuilder searchInSuperclass(boolean search);

    FieldDefinitionBuilder searchInSuperclass(boolean search, int limit);

    FieldDefinitionBuilder reset();

    FieldDefinitionBuilder addTypeToIgnore(Class type);

    FieldDefinition build();
}
