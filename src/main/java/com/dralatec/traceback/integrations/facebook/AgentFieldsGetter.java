/*
 * Supplies field lists for reflective object scans by asking the owning integration's agent for an
 * object's fields, with the flag set to true.
 */
package com.dralatec.traceback.integrations.facebook;

import com.dralatec.traceback.FieldGetter;

import java.lang.reflect.Field;

final class AgentFieldsGetter implements FieldGetter {

    private NativeAdIntegration owner;

    AgentFieldsGetter(NativeAdIntegration owner) {
        this.owner = owner;
    }

    @Override
    public Field[] get(Object object) {
        return owner.getAgent().getFields(object, true);
    }
}
