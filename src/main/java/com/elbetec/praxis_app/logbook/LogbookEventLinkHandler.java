/*
 * For each Event emission, calls dispatchLzdEventAndReturn on the captured LogbookSource with that
 * Event and the captured Logbook, then emits the incoming Event itself, not any value that call
 * returns.
 */
package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;

import io.reactivex.rxjava3.functions.Function;

public final class LogbookEventLinkHandler implements Function<Event, Event> {
   public final LogbookSource source;
   public final Logbook logbook;

   public LogbookEventLinkHandler(LogbookSource source, Logbook logbook) {
      this.source = source;
      this.logbook = logbook;
   }

   @Override
   public final Event apply(Event input) {
      LogbookSource source = this.source;
      Logbook logbook = this.logbook;
      Event event = input;
      source.dispatchLzdEventAndReturn(event, logbook);
      return event;
   }
}
