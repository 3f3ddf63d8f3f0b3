package com.dralatec.traceback.integrations.facebook;

import com.dralatec.traceback.FieldGetter;

import java.lang.reflect.Field;

final class AgentFieldGetter implements FieldGetter {
    private AudienceNetworkIntegration owner;

    AgentFieldGetter(AudienceNetworkIntegration outerClass) {
        owner = outerClass;
    }

    @Override
    public final Field[] get(Object obj) {
        return owner.getAgent().getFields(obj, true);
    }
}
