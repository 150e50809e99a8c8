package com.elbetec.praxis_app.core.services;

import de.elbetec.libs.common.Result;
import g.a.a.d.e_2;

public final class CryptoSaver implements e_2 {
    public final CryptoService cryptoService;

    public CryptoSaver(CryptoService cryptoService) {
        this.cryptoService = cryptoService;
    }

    @Override
    public final Object apply(Object p1) {
        Result entity = (Result) p1;
        this.cryptoService.onPublicKeyRead(entity);
        return entity;
    }

}
