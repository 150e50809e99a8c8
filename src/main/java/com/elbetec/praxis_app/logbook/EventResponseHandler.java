/*
 * Passes each OkHttp Response with the captured Event to LogbookSource.handleEventResponse; apply
 * declares Exception, so checked exceptions from that call propagate to the stream.
 */
package com.elbetec.praxis_app.logbook;

import com.elbetec.praxis_app.logbook.model.Event;

import io.reactivex.rxjava3.functions.Function;

public final class EventResponseHandler implements Function<okhttp3.Response, Event> {
   public final Event event;

   public EventResponseHandler(Event event) {
      this.event = event;
   }

   @Override
   public final Event apply(okhttp3.Response input) throws Exception {
      Event event = this.event;
      // The Event is returned, not the response.
      LogbookSource.handleEventResponse(event, input);
      return event;
   }
}
