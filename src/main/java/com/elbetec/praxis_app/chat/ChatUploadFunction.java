/*
 * Uploads one locally queued chat message with a blocking POST and, on success, replaces its
 * fields with the server's copy. A text of "pending_file_upload" marks a file message, which is
 * sent as a document attachment instead of text content. The method always returns the chat it was
 * given, changed or not, so syncRX counts every processed row. Failures are only logged and
 * nothing is saved for them.
 */
package com.elbetec.praxis_app.chat;

import android.util.Log;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.HttpQueryBuilder;
import com.elbetec.praxis_app.utils.StringHelper;

import de.elbetec.libs.common.xml.XmlNode;

import io.reactivex.rxjava3.functions.Function;

import okhttp3.Response;

public final class ChatUploadFunction implements Function<Chat, Chat> {
    public static final ChatUploadFunction INSTANCE = new ChatUploadFunction();

    private ChatUploadFunction() {
    }

    @Override
    public final Chat apply(Chat chat) {
        Log.d("chat:","uploading chat item:"+chat.text + ", thread: "+ Thread.currentThread());

        UserCredentials credentials = AccountInfo.getInstance().getCredentials();
        HttpQueryBuilder qBuilder = new HttpQueryBuilder()
                .param("[chat]patient_id", credentials.getUserId())
                .param("chat[token]", credentials.getToken());
        if (chat.text.equals("pending_file_upload")) {
            qBuilder.param("chat[document]", new HttpQueryBuilder.Attachment(chat.attachment, chat.attachment_name));
        } else {
            qBuilder.param("chat[content]", chat.text);
        }

        Response resp = NetworkManager
                .createRequest()
                .auth("chat")
                .method("post")
                .praxisUrl("chats.xml")
                .parameters(qBuilder)
                .performSync();

        // The response is closed in the finally block whether or not its body was parsed.
        if (resp != null) {
            try {
            if (resp.isSuccessful()) {
                XmlNode xml = XmlNode.parse(resp.body().byteStream(), "UTF-8");
                if (xml != null) {
                    Log.d("chat:", "got chat upload response: " + xml.toString());
                    // The entity takes the server's id in place of 0.
                    chat.id = Long.parseLong(xml.getChildText("id"));
                    chat.text = xml.getChildText("content");
                    chat.text = StringHelper.unescapeEntities(chat.text);
                    // The hyphenated tag names and the ISO-style timestamp pattern differ from
                    // those in the list response handled by ChatResponseParser.
                    chat.date = DateHelper.parse(xml.getChildText("created-at"), "yyyy-MM-dd'T'HH:mm:ssz");
                    chat.isRead = xml.getChildText("read-at").isEmpty()?0:1;
                    chat.isDelivered = 1;
                    // An uploaded message is the patient's own, so isDoctor is 0.
                    chat.isDoctor = 0;
                    chat.attachment_name = xml.getChildText("filename");
                    chat.attachment = xml.getChildText("filepath");

                    DBHolder.getInstance().getDefSession().getChatDao().save(chat);
                }
            } else {
                // On a non-2xx reply nothing is saved, and the chat keeps its local values.
                Log.e("chat:", "error by request: code " + resp.code()+" message: "+resp.message());
            }
            } finally {
                resp.close();
            }
        } else {
            Log.e("chat:", "response is null, unknown error");
        }
        return chat;
    }
}
