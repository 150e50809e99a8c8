/*
 * Turns the server's chat list response into local database rows. It reads the HTTP response and
 * the account from the Result and throws on a failed or unparsable reply. Otherwise it saves one
 * Chat per child XML node, inserting or updating as needed. It records which messages were new and
 * which already existed, so callers can react to new messages only.
 */
package com.elbetec.praxis_app.chat;

import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.core.database.ChatDao;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.StringHelper;
import com.elbetec.praxis_app.utils.XMLHelper;

import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.xml.XmlNode;

import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

public final class ChatResponseParser implements Function<Result, Result> {
    public static final ChatResponseParser INSTANCE = new ChatResponseParser();

    private ChatResponseParser() {
    }

    @Override
    public final Result apply(Result res) {
        Response resp = (Response)res.getAs("response");
        Account acc = (Account)res.getAs("account");

        int code = resp.code();

        // Any status above 200 counts as failure, so 201 or 404 throws with the status message.
        // The response is closed first because its body is never read.
        if (code > 200) {
            resp.close();
            throw new RuntimeException(resp.message());
        }

        ResponseBody body = resp.body();
        if (body == null) {
            throw new RuntimeException("empty server response");
        }

        // XmlNode.parse closes the body's stream.
        XmlNode n = XmlNode.parse(body.byteStream(), "UTF-8");
        if (n == null) {
            throw new RuntimeException("cannot parse server response");
        }

        XMLHelper.XmlException e = XMLHelper.responseError(n);
        if (e != null) {
            throw e;
        }

        AbstractDao chatDao = DBHolder.getInstance().getDefSession().getChatDao();

        ArrayList newArr = new ArrayList<>();
        ArrayList updArr = new ArrayList<>();

        List childItems = n.getChildren();
        Iterator it = childItems.iterator();
        while (it.hasNext()) {
            XmlNode item = (XmlNode) it.next();
            // Long.parseLong throws on a missing or non-numeric id, and items handled earlier in
            // the loop stay saved.
            long cnId = Long.parseLong(item.getChildText("id"));

            // find if given chat-message already exists
            Chat chat;
            QueryBuilder qb = chatDao.queryBuilder();
            qb.where(ChatDao.Properties.Id.eq(cnId));
            qb.limit(1);
            List chats = qb.list();
            if (chats != null && chats.size() > 0) {
                // old entry
                chat = (Chat) chats.get(0);
                updArr.add(chat);
            } else {
                // new entry
                chat = new Chat();
                chat.id = cnId;
                chatDao.insert(chat);
                newArr.add(chat);
            }
            chat.text = item.getChildText("content");
            chat.text = StringHelper.unescapeEntities(chat.text);
            chat.date = DateHelper.parse(item.getChildText("created_at"), "yyyy-MM-dd HH:mm:ss z");
            // An empty read_at means unread (0), and any timestamp gives 1.
            chat.isRead = item.getChildText("read_at").isEmpty()?0:1;
            String doctorId = item.getChildText("author");
            // A message whose author differs from the logged-in user's id counts as a doctor
            // message. For example, author "17" with userId "5" sets isDoctor to 1 and doctorID to
            // "17".
            if (!doctorId.equals(acc.userId)) {
                chat.isDoctor = 1;
                chat.doctorID = doctorId;
            } else {
                chat.isDoctor = 0;
            }
            chat.attachment_name = item.getChildText("filename");
            chat.attachment = item.getChildText("filepath");

            // Everything that comes from the server counts as delivered. save writes the row that
            // was found or inserted above.
            chat.isDelivered = 1;
            chatDao.save(chat);
        }
        // Both lists go back in the same Result, and reloadRemotely checks only newItems.
        res.put("updatedItems", updArr);
        res.put("newItems", newArr);

        return res;
    }
}
