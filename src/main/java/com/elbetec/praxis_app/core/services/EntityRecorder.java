package com.elbetec.praxis_app.core.services;

import de.elbetec.libs.common.Result;
import g.a.a.d.e_2;

public final class EntityRecorder implements e_2 {

    public final Result entity;

    public EntityRecorder(Result entity) {
        this.entity = entity;
    }

    @Override
    public final Object apply(Object p1) {
        Result result = (Result) p1;
        CryptoService.recordEntity(this.entity, result);
        return result;
    }

}
