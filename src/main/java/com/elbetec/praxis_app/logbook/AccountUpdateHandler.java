/*
 * Emits the Account given to the constructor for every reachability state, calling
 * LogbookSource.checkReachable on the state first, so an exception from that check replaces the
 * returned Account.
 */
package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.account.model.Account;

import de.elbetec.libs.common.network.ReachabilityMonitor;

import io.reactivex.rxjava3.functions.Function;

public final class AccountUpdateHandler implements Function<ReachabilityMonitor.ReachabilityState, Account> {
   public final Account account;

   public AccountUpdateHandler(Account account) {
      this.account = account;
   }

   @Override
   public final Account apply(ReachabilityMonitor.ReachabilityState input) {
      Account account = this.account;
      LogbookSource.checkReachable(input);
      return account;
   }
}
