package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Logbook;

import g.a.a.d.e_2;

import java.util.List;

public final class LogbookListUpdateHandler implements e_2 {
   public final Logbook logbook;

   public LogbookListUpdateHandler(Logbook logbook) {
      this.logbook = logbook;
   }

   @Override
   public final Object apply(Object input) {
      Logbook logbook = this.logbook;
      // The cast checks only that input is a List, not its element types.
      LogbookSource.updateLogbookList(logbook, (List)input);
      return logbook;
   }
}
