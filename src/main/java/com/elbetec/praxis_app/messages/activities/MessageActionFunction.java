package com.elbetec.praxis_app.messages.activities;

import com.elbetec.praxis_app.core.database.MessageDao;

import g.a.a.d.e_2;

public final class MessageActionFunction implements e_2 {
    public final MessageActivity activity;
    public final MessageDao messageDao;

    public MessageActionFunction(MessageActivity activity, MessageDao messageDao) {
        this.activity = activity;
        this.messageDao = messageDao;
    }

    /**
     * Runs onTick on the captured activity for the given id and passes the id through unchanged.
     * The value must be a Long, or the cast throws.
     */
    @Override
    public final Object apply(Object value) {
        MessageActivity activity = this.activity;
        MessageDao messageDao = this.messageDao;
        Long id = (Long) value;
        activity.onTick(messageDao, id);
        return id;
    }
}
