/*
 * Maps every String emission to the Event captured at construction; the String's value never
 * changes the result or any field.
 */
package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Event;

import io.reactivex.rxjava3.functions.Function;

public final class EventNameHandler implements Function<String, Event> {
   public final Event event;

   public EventNameHandler(Event event) {
      this.event = event;
   }

   @Override
   public final Event apply(String input) {
      Event event = this.event;
      return event;
   }
}
