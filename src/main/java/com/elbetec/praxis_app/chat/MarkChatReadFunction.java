/*
 * Zip combiner that runs after the read-status request answers. It ignores the parsed XML, marks
 * the chat stored under "chat" as read in the local database, and passes the Result on.
 */
package com.elbetec.praxis_app.chat;

import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.core.database.DBHolder;

import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.xml.XmlNode;

import io.reactivex.rxjava3.functions.BiFunction;

public final class MarkChatReadFunction implements BiFunction<XmlNode, Result, Result> {
    public static final MarkChatReadFunction INSTANCE = new MarkChatReadFunction();

    private MarkChatReadFunction() {
    }

    @Override
    public final Result apply(XmlNode n, Result resp) {
        Chat chat = (Chat) resp.getAs("chat");
        chat.isRead = 1;
        DBHolder.getInstance().getDefSession().getChatDao().save(chat);
        return resp;
    }
}
