package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Event;

import g.a.a.d.e_2;

public final class EventResponseHandler implements e_2 {
   public final Event event;

   public EventResponseHandler(Event event) {
      this.event = event;
   }

   @Override
   public final Object apply(Object input) {
      Event event = this.event;
      // Input must be an okhttp3.f0; the Event is returned, not the response.
      LogbookSource.handleEventResponse(event, (okhttp3.f0)input);
      return event;
   }
}
