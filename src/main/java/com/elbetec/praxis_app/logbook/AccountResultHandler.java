/*
 * Maps every reachability emission to the same Account reference held in the final field, but only
 * after LogbookSource.checkReachable has run on that state without throwing; otherwise the
 * exception propagates.
 */
package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.account.model.Account;

import de.elbetec.libs.common.network.ReachabilityMonitor;

import io.reactivex.rxjava3.functions.Function;

public final class AccountResultHandler implements Function<ReachabilityMonitor.ReachabilityState, Account> {
   public final Account account;

   public AccountResultHandler(Account account) {
      this.account = account;
   }

   @Override
   public final Account apply(ReachabilityMonitor.ReachabilityState input) {
      Account account = this.account;
      LogbookSource.checkReachable(input);
      return account;
   }
}
