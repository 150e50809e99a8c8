/*
 * List row model for a message written by the patient, holding the display strings and status
 * flags that ChatCell reads when a row view is bound.
 */
package com.elbetec.praxis_app.chat;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.chat.views.ChatCell;
import com.elbetec.praxis_app.core.lists.ListInfo;

public class ListInfoChatPatient  extends ListInfo  {
    private static final String TAG="Chat";
    /**
     * Text and time start as empty strings rather than null.
     */
    public String text="";
    public String time="";
    public String date;
    public int isDelivered;
    public int isRead;
    public Long cnUid;

    public ListInfoChatPatient() {
        this.type = "chatitem";
    }

    @Override
    public View createView(ViewGroup parent) {
        return new ChatCell(parent.getContext());
    }

    public String attachmentName;
    public String attachmentUrl;

    @Override
    public void setupView(View v) {
        ChatCell chatCell = (ChatCell) v;
        chatCell.setChat(this);
    }
}
