package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Logbook;

import io.reactivex.rxjava3.functions.Function;

import java.util.List;

public final class LogbookListHandler implements Function {
   public final Logbook logbook;

   public LogbookListHandler(Logbook logbook) {
      this.logbook = logbook;
   }

   @Override
   public final Object apply(Object input) {
      Logbook logbook = this.logbook;
      // Raw List cast: only the List type is checked here, not its element types.
      LogbookSource.handleLogbookList(logbook, (List)input);
      return logbook;
   }
}
