package com.elbetec.praxis_app.core.services;

import com.elbetec.praxis_app.account.model.Account;
import de.elbetec.libs.common.Result;
import g.a.a.d.b;

public final class AccountAttacher implements b {
  public static final AccountAttacher INSTANCE = new AccountAttacher();

  private AccountAttacher() {}

  @Override
  public final Object a(Object p1, Object p2) {
      Result entity = (Result) p1;
      CryptoService.attachAccount(entity, (Account) p2);
      return entity;
  }

}
