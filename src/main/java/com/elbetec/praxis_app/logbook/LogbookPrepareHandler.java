/*
 * Stateless Logbook pass-through: each incoming Logbook goes to LogbookSource.refreshLzdRanges,
 * and the same reference is emitted, so the single INSTANCE is shared.
 */
package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Logbook;

import io.reactivex.rxjava3.functions.Function;

public final class LogbookPrepareHandler implements Function<Logbook, Logbook> {
   public static final LogbookPrepareHandler INSTANCE = new LogbookPrepareHandler();

   private LogbookPrepareHandler() {
   }

   @Override
   public final Logbook apply(Logbook input) {
      Logbook logbook = input;
      LogbookSource.refreshLzdRanges(logbook);
      return logbook;
   }
}
