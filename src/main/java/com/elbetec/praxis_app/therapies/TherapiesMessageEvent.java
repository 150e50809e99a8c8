/*
 * Carries a therapy-related app message, optionally with a new TherapyFeed attached through the
 * chainable feed method; the no-argument constructor fixes type to "therapy", which subscribers
 * check before acting.
 */
package com.elbetec.praxis_app.therapies;

import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;

public class TherapiesMessageEvent extends AppMessageEvent {
    public TherapyFeed feed;
    public String type;
    public String description;
    public String code;

    public TherapiesMessageEvent() {
        feed = null;
        type = "";
        description = "";
        code = "";
        type = "therapy";
    }

    public TherapiesMessageEvent(String msg) {
        this();
        message = msg;
    }

    public AppMessageEvent feed(TherapyFeed feed) {
        this.feed = feed;
        return this;
    }
}
