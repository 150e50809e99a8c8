/*
 * Stateless Logbook pass-through: LogbookSource.finishLogbook is called on each incoming Logbook,
 * and that same reference is emitted, so one shared INSTANCE suffices.
 */
package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Logbook;

import io.reactivex.rxjava3.functions.Function;

public final class LogbookFinishHandler implements Function<Logbook, Logbook> {
   public static final LogbookFinishHandler INSTANCE = new LogbookFinishHandler();

   private LogbookFinishHandler() {
   }

   @Override
   public final Logbook apply(Logbook input) {
      Logbook logbook = input;
      LogbookSource.finishLogbook(logbook);
      return logbook;
   }
}
