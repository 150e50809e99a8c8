/*
 * Combines a Result with an Account by putting the Account under key "acc" and handing back the
 * same Result object, through one shared instance.
 */
package com.elbetec.praxis_app.core.services;

import com.elbetec.praxis_app.account.model.Account;
import de.elbetec.libs.common.Result;
import io.reactivex.rxjava3.functions.BiFunction;

public final class AccountCryptoBinder implements BiFunction<Result, Account, Result> {
  public static final AccountCryptoBinder INSTANCE = new AccountCryptoBinder();

  private AccountCryptoBinder() {}

  @Override
  public final Result apply(Result entity, Account account) {
      entity.put("acc", account);
      return entity;
  }

}
