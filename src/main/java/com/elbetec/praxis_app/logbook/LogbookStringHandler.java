/*
 * Maps every String emission to the Logbook held in its final field; the incoming String does not
 * affect the result.
 */
package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Logbook;

import io.reactivex.rxjava3.functions.Function;

public final class LogbookStringHandler implements Function<String, Logbook> {
   public final Logbook logbook;

   public LogbookStringHandler(Logbook logbook) {
      this.logbook = logbook;
   }

   @Override
   public final Logbook apply(String input) {
      Logbook logbook = this.logbook;
      return logbook;
   }
}
