/*
 * List row model for a message from the doctor; binding its view also asks the server to mark the
 * message read.
 */
package com.elbetec.praxis_app.chat;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.chat.views.ChatDoctorCell;
import com.elbetec.praxis_app.core.lists.ListInfo;

import de.elbetec.libs.common.ServiceLocator;

import java.lang.ref.WeakReference;

public class ListInfoChatDoctor extends ListInfo {

    @Override
    public View createView(ViewGroup parent) {
        return new ChatDoctorCell(parent.getContext());
    }

    public String text;
    public String date;
    public String docId;
    public Long cnUid;
    /**
     * Held weakly, so the row does not keep the Chat entity alive; once the entity is collected,
     * no read request is sent.
     */
    public WeakReference<Chat> chat;
    public String attachmentUrl;
    public String attachmentName;

    {
        this.type = "chatdoctor";
    }

    @Override
    public void setupView(View v) {
        ((ChatDoctorCell)v).setListInfo(this);

        // mark as read
        markReadRemotely();
    }

    public void markReadRemotely() {
        // Sends only while the chat screen is visible and the message is still unread locally.
        // isRead turns to 1 only after the server answers, so rebinding before then can send
        // again.
        if (chat != null && MyApplication.instance.isChatVisible) {
            Chat c = chat.get();
            if (c != null && c.isRead == 0) {
                ServiceLocator.getInstance().getService(ChatSource.class).markReadRemotely(c);
            }
        }
    }
}
