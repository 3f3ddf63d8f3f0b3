/*
 * Holds the criteria a field search reads through the FieldDefinition getters: the type to find,
 * how many matches to skip, exact matching, required and excluded modifier bits, superclass depth,
 * and types to ignore. Builder mutates a single instance, and build returns that same instance.
 * Builder calls made after build therefore change a definition already handed out. configure and
 * clearState let one object be reused for another search.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldDefinitionBuilder;

import java.util.ArrayList;
import java.util.List;

public final class FieldSearchDefinition implements FieldDefinition {

    public static final class Builder implements FieldDefinitionBuilder {

        private FieldSearchDefinition definition;

        public Builder() {
            definition = new FieldSearchDefinition();
        }

        @Override
        public final FieldDefinitionBuilder setTypeToFind(Class type) {
            definition.typeToFind = type;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder skipFields(int i) {
            definition.skipFields = i;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder searchForExactType(boolean bool) {
            definition.searchForExactType = bool;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder addModifiersToInclude(int modifiers) {
            // Bits are ORed in, so repeated calls accumulate: 0x1 and then 0x8 gives 0x9, and only
            // reset clears them.
            definition.modifiersToInclude |= modifiers;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder addModifiersToExclude(int modifiers) {
            definition.modifiersToExclude |= modifiers;
            return this;
        }

        /**
         * This overload sets the limit to -1, which differs from the 0 that clearState sets; what
         * each value means is left to whatever reads getSuperLevelLimit.
         */
        @Override
        public final FieldDefinitionBuilder searchInSuperclass(boolean bool) {
            definition.searchInSuperclass = bool;
            definition.superLevelLimit = -1;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder searchInSuperclass(boolean bool, int limit) {
            definition.searchInSuperclass = bool;
            definition.superLevelLimit = limit;
            return this;
        }

        @Override
        public final FieldDefinitionBuilder reset() {
            definition.clearState();
            return this;
        }

        @Override
        public final FieldDefinitionBuilder addTypeToIgnore(Class type) {
            // The list is an ArrayList, so the same type added twice appears twice.
            definition.typesToIgnore.add(type);
            return this;
        }

        @Override
        public final FieldDefinition build() {
            // Returns the builder's own instance, not a copy.
            return definition;
        }
    }

    private Class typeToFind;
    private int skipFields;

    private boolean searchForExactType;

    private int modifiersToInclude;
    private int modifiersToExclude;

    private boolean searchInSuperclass;
    private int superLevelLimit;
    private List<Class> typesToIgnore;

    public FieldSearchDefinition() {
        // The list must exist before clearState runs, because clearState calls clear on it.
        typesToIgnore = new ArrayList<Class>();
        clearState();
    }

    /**
     * Used internally to reset the definition and reuse it for the next search definition.
     */
    final void clearState() {
        typeToFind = null;
        skipFields = 0;
        // Exact type matching is the default, and every other criterion is cleared or zeroed.
        searchForExactType = true;
        modifiersToInclude = 0;
        modifiersToExclude = 0;
        searchInSuperclass = false;
        superLevelLimit = 0;
        typesToIgnore.clear();
    }

    /**
     * Replaces every scalar criterion at once. Because clearState runs first, any ignored types
     * are dropped, and configure has no way to add new ones.
     */
    public final void configure(Class typeCriteria, int skipAmount, boolean mustBeExact,
                          int mustHaveModifiers, int modifierExclusions, boolean shouldSearchInParent, int superClassDepth) {
        clearState();

        this.typeToFind = typeCriteria;
        this.skipFields = skipAmount;
        this.searchForExactType = mustBeExact;
        this.modifiersToInclude = mustHaveModifiers;
        this.modifiersToExclude = modifierExclusions;
        this.searchInSuperclass = shouldSearchInParent;
        this.superLevelLimit = superClassDepth;
    }

    @Override
    public final Class getTypeToFind() {
        return typeToFind;
    }

    @Override
    public final int getSkipFields() {
        return skipFields;
    }

    @Override
    public final boolean shouldSearchForExactType() {
        return searchForExactType;
    }

    @Override
    public final int getModifiersToInclude() {
        return modifiersToInclude;
    }

    @Override
    public final int getModifiersToExclude() {
        return modifiersToExclude;
    }

    @Override
    public final boolean shouldSearchInSuperclass() {
        return searchInSuperclass;
    }

    @Override
    public final int getSuperLevelLimit() {
        return superLevelLimit;
    }

    @Override
    public final List<Class> getTypesToIgnore() {
        // Returns the live list, so a caller that modifies it changes this definition.
        return typesToIgnore;
    }
}
