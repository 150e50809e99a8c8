package com.elbetec.praxis_app.core.services;

import com.elbetec.praxis_app.utils.KeystoreService;
import de.elbetec.libs.common.Result;
import g.a.a.d.b;

public final class KeystoreEventHandler implements b {

    public final Result entity;

    public KeystoreEventHandler(Result entity) {
        this.entity = entity;
    }

    @Override
    public final Object a(Object p1, Object p2) {
        Result result = (Result) p1;
        CryptoService.handleKeystoreEvent(this.entity, result, (KeystoreService.Event) p2);
        return result;
    }

}
