/*
 * For each list emission, calls LogbookSource.handleLogbookEntryList with the Logbook captured at
 * construction and that list, then emits the captured Logbook, not the list.
 */
package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Logbook;

import io.reactivex.rxjava3.functions.Function;

import java.util.List;

public final class LogbookEntryListHandler implements Function<List<?>, Logbook> {
   public final Logbook logbook;

   public LogbookEntryListHandler(Logbook logbook) {
      this.logbook = logbook;
   }

   @Override
   public final Logbook apply(List<?> input) {
      Logbook logbook = this.logbook;
      LogbookSource.handleLogbookEntryList(logbook, (List)input);
      return logbook;
   }
}
