/*
 * Supplies FieldGetter callers with fields from the owner's agent, looked up fresh on each call
 * with getFields' flag set to true.
 */
package com.dralatec.traceback.integrations.facebook;

import com.dralatec.traceback.FieldGetter;

import java.lang.reflect.Field;

final class AgentFieldGetter implements FieldGetter {
    private AudienceNetworkIntegration owner;

    AgentFieldGetter(AudienceNetworkIntegration owner) {
        this.owner = owner;
    }

    @Override
    public final Field[] get(Object obj) {
        return owner.getAgent().getFields(obj, true);
    }
}
