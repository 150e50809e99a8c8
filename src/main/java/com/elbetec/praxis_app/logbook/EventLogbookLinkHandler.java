/*
 * Maps each Logbook emission to the captured Event, after calling handleLzdEvent on the captured
 * LogbookSource instance with that Logbook and Event; the incoming Logbook itself is not returned.
 */
package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;

import io.reactivex.rxjava3.functions.Function;

public final class EventLogbookLinkHandler implements Function<Logbook, Event> {
   public final LogbookSource source;
   public final Event event;

   public EventLogbookLinkHandler(LogbookSource source, Event event) {
      this.source = source;
      this.event = event;
   }

   @Override
   public final Event apply(Logbook input) {
      LogbookSource source = this.source;
      Event event = this.event;
      source.handleLzdEvent(input, event);
      return event;
   }
}
