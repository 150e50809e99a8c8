package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Logbook;

import g.a.a.d.e_2;

import java.util.List;

public final class LogbookEntriesHandler implements e_2 {
   public final Logbook logbook;

   public LogbookEntriesHandler(Logbook logbook) {
      this.logbook = logbook;
   }

   @Override
   public final Object apply(Object input) {
      Logbook logbook = this.logbook;
      // Unchecked List cast; a null list reaches handleLogbookEntries as null.
      LogbookSource.handleLogbookEntries(logbook, (List)input);
      return logbook;
   }
}
