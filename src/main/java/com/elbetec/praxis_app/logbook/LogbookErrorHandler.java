/*
 * Turns a Throwable emission into the captured Logbook: LogbookSource.handleLogbookError receives
 * the Logbook and the error, then the same Logbook is returned.
 */
package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Logbook;

import io.reactivex.rxjava3.functions.Function;

public final class LogbookErrorHandler implements Function<Throwable, Logbook> {
   public final Logbook logbook;

   public LogbookErrorHandler(Logbook logbook) {
      this.logbook = logbook;
   }

   @Override
   public final Logbook apply(Throwable input) {
      Logbook logbook = this.logbook;
      LogbookSource.handleLogbookError(logbook, input);
      return logbook;
   }
}
