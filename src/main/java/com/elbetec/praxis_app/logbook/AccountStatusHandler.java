package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.account.model.Account;

import de.elbetec.libs.common.network.ReachabilityMonitor;

import io.reactivex.rxjava3.functions.Function;

public final class AccountStatusHandler implements Function {
   public final Account account;

   public AccountStatusHandler(Account account) {
      this.account = account;
   }

   @Override
   public final Object apply(Object input) {
      Account account = this.account;
      LogbookSource.handleAccountStatus(account, (ReachabilityMonitor.ReachabilityState)input);
      // The result is always the Account captured at construction, whatever state came in.
      return account;
   }
}
