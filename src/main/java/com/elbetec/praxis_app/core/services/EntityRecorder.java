/*
 * Holds a Result captured at construction; apply passes that stored Result and the incoming one to
 * CryptoService.applyCreatedKeyBundleId and returns the incoming one.
 */
package com.elbetec.praxis_app.core.services;

import de.elbetec.libs.common.Result;
import io.reactivex.rxjava3.functions.Function;

public final class EntityRecorder implements Function<Result, Result> {

    public final Result entity;

    public EntityRecorder(Result entity) {
        this.entity = entity;
    }

    @Override
    public final Result apply(Result result) {
        CryptoService.applyCreatedKeyBundleId(this.entity, result);
        return result;
    }

}
