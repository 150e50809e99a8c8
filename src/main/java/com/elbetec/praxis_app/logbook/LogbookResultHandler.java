/*
 * Maps each reachability state to the Logbook captured at construction, after
 * LogbookSource.checkReachable has examined that state; if the check throws, the exception
 * propagates out of apply and no Logbook is returned.
 */
package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Logbook;

import de.elbetec.libs.common.network.ReachabilityMonitor;

import io.reactivex.rxjava3.functions.Function;

public final class LogbookResultHandler implements Function<ReachabilityMonitor.ReachabilityState, Logbook> {
   public final Logbook logbook;

   public LogbookResultHandler(Logbook logbook) {
      this.logbook = logbook;
   }

   @Override
   public final Logbook apply(ReachabilityMonitor.ReachabilityState input) {
      Logbook logbook = this.logbook;
      LogbookSource.checkReachable(input);
      return logbook;
   }
}
