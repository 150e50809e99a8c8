/*
 * Wraps CryptoService.onDoctorPublicKeyDownloaded as an RxJava Function: apply calls it with the
 * Result and returns the same Result to the next step.
 */
package com.elbetec.praxis_app.core.services;

import de.elbetec.libs.common.Result;
import io.reactivex.rxjava3.functions.Function;

public final class CryptoValidator implements Function<Result, Result> {
    public final CryptoService cryptoService;

    public CryptoValidator(CryptoService cryptoService) {
        this.cryptoService = cryptoService;
    }

    @Override
    public final Result apply(Result entity) {
        this.cryptoService.onDoctorPublicKeyDownloaded(entity);
        return entity;
    }
}
