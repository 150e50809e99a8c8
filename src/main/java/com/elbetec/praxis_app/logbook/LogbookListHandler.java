/*
 * For each list emission, calls LogbookSource.handleLogbookList with the Logbook fixed at
 * construction and the list, then emits that Logbook instead of the list.
 */
package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Logbook;

import io.reactivex.rxjava3.functions.Function;

import java.util.List;

public final class LogbookListHandler implements Function<List<?>, Logbook> {
   public final Logbook logbook;

   public LogbookListHandler(Logbook logbook) {
      this.logbook = logbook;
   }

   @Override
   public final Logbook apply(List<?> input) {
      Logbook logbook = this.logbook;
      LogbookSource.handleLogbookList(logbook, (List)input);
      return logbook;
   }
}
