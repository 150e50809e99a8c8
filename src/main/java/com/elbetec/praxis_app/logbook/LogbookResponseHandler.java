/*
 * Hands each OkHttp Response with the captured Logbook to LogbookSource.handleLogbookResponse and
 * emits that Logbook; apply declares Exception, so checked exceptions from the handler reach the
 * stream.
 */
package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Logbook;

import io.reactivex.rxjava3.functions.Function;

public final class LogbookResponseHandler implements Function<okhttp3.Response, Logbook> {
   public final Logbook logbook;

   public LogbookResponseHandler(Logbook logbook) {
      this.logbook = logbook;
   }

   @Override
   public final Logbook apply(okhttp3.Response input) throws Exception {
      Logbook logbook = this.logbook;
      LogbookSource.handleLogbookResponse(logbook, input);
      return logbook;
   }
}
