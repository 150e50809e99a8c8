/*
 * Passes each OkHttp Response with the captured Logbook to LogbookSource.handleLogbookHttp and
 * emits that Logbook; checked exceptions from the call propagate, since apply declares Exception.
 */
package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Logbook;

import io.reactivex.rxjava3.functions.Function;

public final class LogbookHttpHandler implements Function<okhttp3.Response, Logbook> {
   public final Logbook logbook;

   public LogbookHttpHandler(Logbook logbook) {
      this.logbook = logbook;
   }

   @Override
   public final Logbook apply(okhttp3.Response input) throws Exception {
      Logbook logbook = this.logbook;
      LogbookSource.handleLogbookHttp(logbook, input);
      return logbook;
   }
}
