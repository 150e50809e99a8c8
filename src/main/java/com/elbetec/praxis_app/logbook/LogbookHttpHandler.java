package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Logbook;

import g.a.a.d.e_2;

public final class LogbookHttpHandler implements e_2 {
   public final Logbook logbook;

   public LogbookHttpHandler(Logbook logbook) {
      this.logbook = logbook;
   }

   @Override
   public final Object apply(Object input) {
      Logbook logbook = this.logbook;
      // Casts to okhttp3.f0; any other non-null type throws before handleLogbookHttp runs.
      LogbookSource.handleLogbookHttp(logbook, (okhttp3.f0)input);
      return logbook;
   }
}
