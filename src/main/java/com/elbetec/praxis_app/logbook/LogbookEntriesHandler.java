/*
 * Takes a list emission, passes it with the captured Logbook to
 * LogbookSource.handleLogbookEntries, and emits that captured Logbook rather than the list itself.
 */
package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Logbook;

import io.reactivex.rxjava3.functions.Function;

import java.util.List;

public final class LogbookEntriesHandler implements Function<List<?>, Logbook> {
   public final Logbook logbook;

   public LogbookEntriesHandler(Logbook logbook) {
      this.logbook = logbook;
   }

   @Override
   public final Logbook apply(List<?> input) {
      Logbook logbook = this.logbook;
      LogbookSource.handleLogbookEntries(logbook, (List)input);
      return logbook;
   }
}
