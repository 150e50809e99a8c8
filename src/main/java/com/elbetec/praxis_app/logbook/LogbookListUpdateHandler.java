/*
 * Passes each list emission with the captured Logbook to LogbookSource.updateLogbookList and emits
 * the captured Logbook, so downstream stages receive the Logbook, not the list.
 */
package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Logbook;

import io.reactivex.rxjava3.functions.Function;

import java.util.List;

public final class LogbookListUpdateHandler implements Function<List<?>, Logbook> {
   public final Logbook logbook;

   public LogbookListUpdateHandler(Logbook logbook) {
      this.logbook = logbook;
   }

   @Override
   public final Logbook apply(List<?> input) {
      Logbook logbook = this.logbook;
      LogbookSource.updateLogbookList(logbook, (List)input);
      return logbook;
   }
}
