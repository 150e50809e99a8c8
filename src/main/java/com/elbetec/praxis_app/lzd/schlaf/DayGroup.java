package com.elbetec.praxis_app.lzd.schlaf;

import com.elbetec.praxis_app.logbook.model.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * The events of one calendar day, in the order they were added. DayEventAdapter adds an event to
 * every day it touches.
 */
public class DayGroup {

    public List<Event> events = new ArrayList<>();

    public void addEvent(Event event) {
        events.add(event);
    }
}
