package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.account.model.Account;

import de.elbetec.libs.common.network.ReachabilityMonitor;

import io.reactivex.rxjava3.functions.Function;

public final class AccountUpdateHandler implements Function {
   public final Account account;

   public AccountUpdateHandler(Account account) {
      this.account = account;
   }

   @Override
   public final Object apply(Object input) {
      Account account = this.account;
      LogbookSource.updateAccount(account, (ReachabilityMonitor.ReachabilityState)input);
      // Returns the captured Account, not the reachability state, so the same object is passed on.
      return account;
   }
}
