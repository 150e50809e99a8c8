package com.elbetec.praxis_app.core.services;

import com.elbetec.praxis_app.account.model.Account;
import de.elbetec.libs.common.Result;
import g.a.a.d.b;

public final class AccountCryptoBinder implements b {
  public static final AccountCryptoBinder INSTANCE = new AccountCryptoBinder();

  private AccountCryptoBinder() {}

  @Override
  public final Object a(Object p1, Object p2) {
      Result entity = (Result) p1;
      CryptoService.bindAccountCrypto(entity, (Account) p2);
      return entity;
  }

}
