package com.elbetec.praxis_app.messages;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.messages.views.MessageCell;

/**
 * List row for one message. A tap opens it, a long press offers to delete it. isOther shows the
 * patient, isAins the doctor.
 */
public class MessagesListInfo extends ListInfo {
    public Message message;
    public boolean isOther;
    public boolean isAins;

    public MessagesListInfo(Message message, boolean isOther, boolean isAins) {
        this.message = message;
        this.isOther = isOther;
        this.isAins = isAins;
        this.type = "message";
        this.isLongClickable = true;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new MessageCell(parent.getContext());
    }

    @Override
    public void setupView(View v) {
        ((MessageCell) v).setMessage(message, isOther, isAins);
    }
}
