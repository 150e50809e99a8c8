/*
 * Maps every String emission to the Event held in its final field; the incoming String never
 * affects what is returned.
 */
package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Event;

import io.reactivex.rxjava3.functions.Function;

public final class EventStringHandler implements Function<String, Event> {
   public final Event event;

   public EventStringHandler(Event event) {
      this.event = event;
   }

   @Override
   public final Event apply(String input) {
      Event event = this.event;
      return event;
   }
}
