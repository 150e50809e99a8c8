package com.elbetec.praxis_app.messages.activities;

import com.elbetec.praxis_app.core.database.MessageDao;

import io.reactivex.rxjava3.functions.Function;

public final class MessageActionFunction implements Function<Long, Long> {
    public final MessageActivity activity;
    public final MessageDao messageDao;

    public MessageActionFunction(MessageActivity activity, MessageDao messageDao) {
        this.activity = activity;
        this.messageDao = messageDao;
    }

    /**
     * Runs onTick on the captured activity for the given id and passes the id through unchanged.
     */
    @Override
    public final Long apply(Long id) {
        activity.onTick(messageDao, id);
        return id;
    }
}
