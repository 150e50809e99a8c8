/*
 * Bound to one Result at construction; apply passes that stored Result, the incoming Result and
 * the KeystoreService event to CryptoService.attachSecretKey, then returns the incoming Result.
 */
package com.elbetec.praxis_app.core.services;

import com.elbetec.praxis_app.utils.KeystoreService;
import de.elbetec.libs.common.Result;
import io.reactivex.rxjava3.functions.BiFunction;

public final class KeystoreEventHandler implements BiFunction<Result, KeystoreService.Event, Result> {

    public final Result entity;

    public KeystoreEventHandler(Result entity) {
        this.entity = entity;
    }

    @Override
    public final Result apply(Result result, KeystoreService.Event event) {
        CryptoService.attachSecretKey(this.entity, result, event);
        return result;
    }

}
