package com.elbetec.praxis_app.core.services;

import com.elbetec.praxis_app.account.model.Account;
import de.elbetec.libs.common.Result;
import g.a.a.d.b;

public final class AccountLinker implements b {
  public static final AccountLinker INSTANCE = new AccountLinker();

  private AccountLinker() {}

  @Override
  public final Object a(Object p1, Object p2) {
      Result entity = (Result) p1;
      CryptoService.linkAccount(entity, (Account) p2);
      return entity;
  }

}
