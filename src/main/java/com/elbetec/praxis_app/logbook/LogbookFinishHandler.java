package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Logbook;

import g.a.a.d.e_2;

public final class LogbookFinishHandler implements e_2 {
   /**
    * Holds no state, so one shared INSTANCE serves all callers; the private constructor prevents
    * others.
    */
   public static final LogbookFinishHandler INSTANCE = new LogbookFinishHandler();

   private LogbookFinishHandler() {
   }

   @Override
   public final Object apply(Object input) {
      Logbook logbook = (Logbook)input;
      LogbookSource.finishLogbook(logbook);
      return logbook;
   }
}
