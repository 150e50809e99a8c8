/*
 * Maps an Account emission to the second constructor argument: LogbookSource.mergeLogbooks
 * receives logbook, target and the Account, and afterwards only target is emitted.
 */
package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.logbook.model.Logbook;

import io.reactivex.rxjava3.functions.Function;

public final class LogbookMergeHandler implements Function<Account, Logbook> {
   public final Logbook logbook;
   /**
    * The returned object; the first Logbook field is only passed to the merge call.
    */
   public final Logbook target;

   public LogbookMergeHandler(Logbook logbook, Logbook target) {
      this.logbook = logbook;
      this.target = target;
   }

   @Override
   public final Logbook apply(Account input) {
      Logbook logbook = this.logbook;
      Logbook target = this.target;
      LogbookSource.mergeLogbooks(logbook, target, input);
      return target;
   }
}
