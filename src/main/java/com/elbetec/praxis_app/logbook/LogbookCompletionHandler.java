/*
 * Stateless Logbook pass-through: each incoming Logbook goes to LogbookSource.completeLogbook and
 * the same reference is emitted, so the single shared INSTANCE serves every caller.
 */
package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Logbook;

import io.reactivex.rxjava3.functions.Function;

public final class LogbookCompletionHandler implements Function<Logbook, Logbook> {
   public static final LogbookCompletionHandler INSTANCE = new LogbookCompletionHandler();

   private LogbookCompletionHandler() {
   }

   @Override
   public final Logbook apply(Logbook input) {
      Logbook logbook = input;
      LogbookSource.completeLogbook(logbook);
      return logbook;
   }
}
