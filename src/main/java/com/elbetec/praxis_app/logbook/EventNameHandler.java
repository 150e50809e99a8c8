package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Event;

import io.reactivex.rxjava3.functions.Function;

public final class EventNameHandler implements Function {
   public final Event event;

   public EventNameHandler(Event event) {
      this.event = event;
   }

   @Override
   public final Object apply(Object input) {
      Event event = this.event;
      LogbookSource.handleEventName(event, (String)input);
      // Returns the captured Event; the name string is not passed on.
      return event;
   }
}
