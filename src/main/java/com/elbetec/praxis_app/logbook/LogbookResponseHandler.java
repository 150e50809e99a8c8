package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Logbook;

import g.a.a.d.e_2;

public final class LogbookResponseHandler implements e_2 {
   public final Logbook logbook;

   public LogbookResponseHandler(Logbook logbook) {
      this.logbook = logbook;
   }

   @Override
   public final Object apply(Object input) {
      Logbook logbook = this.logbook;
      // The response is not returned; the captured Logbook is, so callers keep that instance.
      LogbookSource.handleLogbookResponse(logbook, (okhttp3.f0)input);
      return logbook;
   }
}
