package com.elbetec.praxis_app.chat;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.chat.views.ChatDateCell;
import com.elbetec.praxis_app.core.lists.ListInfo;

import java.util.Date;

/**
 * Day separator in the chat list, put before the first chat of each day.
 */
public class ListInfoChatDate extends ListInfo {
    public Date date;

    public ListInfoChatDate() {
        this.type = "chatdate";
        this.isClickable = false;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new ChatDateCell(parent.getContext());
    }

    @Override
    public void setupView(View v) {
        ((ChatDateCell) v).setListInfo(this);
    }
}
