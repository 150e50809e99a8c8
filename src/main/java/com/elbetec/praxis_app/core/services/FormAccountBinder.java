package com.elbetec.praxis_app.core.services;

import com.elbetec.praxis_app.account.model.Account;
import de.elbetec.libs.common.Result;
import g.a.a.d.b;

public final class FormAccountBinder implements b {

    public final Result entity;

  public FormAccountBinder(Result entity) {
    this.entity = entity;
  }

    @Override
    public final Object a(Object p1, Object p2) {
        Result entity = this.entity;
        FormService.bindFormAccount(entity, (String) p1, (Account) p2);
        return entity;
    }

}
