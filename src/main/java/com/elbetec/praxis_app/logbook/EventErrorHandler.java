/*
 * Turns a Throwable emission into the captured Event: the Event and the error are handed to
 * LogbookSource.handleEventError, and the same Event reference is then returned.
 */
package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Event;

import io.reactivex.rxjava3.functions.Function;

public final class EventErrorHandler implements Function<Throwable, Event> {
   public final Event event;

   public EventErrorHandler(Event event) {
      this.event = event;
   }

   @Override
   public final Event apply(Throwable input) {
      Event event = this.event;
      LogbookSource.handleEventError(event, input);
      return event;
   }
}
