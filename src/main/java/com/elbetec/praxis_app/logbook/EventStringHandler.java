package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Event;

import g.a.a.d.e_2;

public final class EventStringHandler implements e_2 {
   public final Event event;

   public EventStringHandler(Event event) {
      this.event = event;
   }

   @Override
   public final Object apply(Object input) {
      Event event = this.event;
      LogbookSource.applyEventString(event, (String)input);
      // Passes on the captured Event, not the string, so later stages get that same instance.
      return event;
   }
}
