/*
 * Handles incoming Firebase messages and token refreshes. onMessageReceived passes the data map to
 * createNotification, which first applies an optional "action" (account reload or sync). It then
 * picks one branch by key priority (treatment_id, then chat_id, then id) to refresh the matching
 * data source and build a tap intent. A system notification is shown only when an intent was
 * built; a visible chat instead gets an in-app "chat" event. onNewToken clears GcmManager's
 * uploaded flag, stores the new token and uploads it when logged in.
 */
package com.elbetec.praxis_app.core.firebase;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.chat.ChatSource;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.therapies.activities.TherapyNotificationListActivity;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.NotificationBuilder;

import de.elbetec.libs.common.ServiceLocator;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Map;

public class GcmMessagingService extends FirebaseMessagingService {
    static final String TAG = "FCM:Messaging";

    /**
     * Keys read from the push data map.
     */
    public static final String MESSAGE = "message";
    public static final String TREATMENT_ID = "treatment_id";
    public static final String CHAT_ID = "chat_id";
    public static final String DATA_ID = "id";

    void createNotification(Map<String, String> data) {
        Log.d(TAG, "GCM Message received: " + data.toString());


        // Stays empty when the payload has no message key, so the notification text may be just a
        // prefix such as "Chat:\n".
        String message = "";
        Log.d(TAG, "data: " + data.toString());

        if(data.containsKey(GcmMessagingService.MESSAGE)) {
            message = data.get(GcmMessagingService.MESSAGE);
        }
        // Actions run independently of the branch below, so one payload can both trigger an action
        // and produce a notification.
        if(data.containsKey("action")) {
            String action = data.get("action");
            if(action.equals("clean_account")){
                Log.d(TAG, "need update account!");
                ServiceLocator.getInstance().getService(AccountSource.class).reload();
            }
            else if(action.equals("force_update")){
                ServiceLocator.getInstance().getService(AppMessageService.class).sync();
            }
        }

        Intent notificationIntent = null;

        // Branches are exclusive: a payload holding both treatment_id and chat_id is handled only
        // as a therapy message.
        if(data.containsKey(GcmMessagingService.TREATMENT_ID)) {
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("Therapy Message received");
            String treatmentId = data.get(GcmMessagingService.TREATMENT_ID);
            TherapyFeed.reload();

            notificationIntent = getIntent(TherapyNotificationListActivity.class);
            notificationIntent.putExtra("therapy_id", treatmentId);
            notificationIntent.putExtra("clear_notifications", true);

            message = getString(R.string.single_therapie_list_title) + ":\n" + message;
        } else if(data.containsKey(GcmMessagingService.CHAT_ID)) {
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("Chat Message received");
            Log.d(TAG, "chat id: " + data.get(GcmMessagingService.CHAT_ID));
            ChatSource.reloadRemotely(false);
            // When the chat screen is showing, no notification is built. The message text is
            // posted as a chat event's description for the open screen to react to.
            if(!MyApplication.instance.isChatVisible) {
                Log.d(TAG, "creating notification");
                notificationIntent = getIntent(TabActivity.class);
                notificationIntent.putExtra("tab_to_open", "chat");
                notificationIntent.putExtra("clear_notifications", true);
                message = "Chat:\n" + message;
            } else {
                ServiceLocator.getInstance().getService(AppMessageService.class)
                        .post(new AppMessageEvent("chat_push_received")
                                .type("chat")
                                .desc(message));
            }
        } else if(data.containsKey(GcmMessagingService.DATA_ID)) {
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("message_received_via_push");
            ServiceLocator.getInstance().getService(MessageSource.class).forceReloadRemotely(false);


            // The id must parse as a long. If parsing fails, no intent is built and marking is
            // skipped, so no notification appears. The message list has already been reloaded,
            // though, and the prefix is still applied.
            String value = data.get(GcmMessagingService.DATA_ID);
            long messageId = 0;
            try {
                messageId = Long.parseLong(value);
                notificationIntent = getIntent(MessageActivity.class);
                notificationIntent.putExtra("clear_notifications", true);
                notificationIntent.putExtra("message_id", messageId);

                Message markMessage = new Message();
                markMessage.message_id = messageId;
                // kid_id, when present, is copied as the patient id of the message to mark.
                if(data.containsKey("kid_id")){
                    markMessage.patient_id = data.get("kid_id");
                }
                Log.d(TAG, "marking as received: " + data);
                Disposable disposable = ServiceLocator.getInstance().getService(MessageSource.class).markAsReceivedRX(markMessage)
                        .observeOn(Schedulers.computation())
                        .subscribe(result -> {
                                Log.d(TAG, "message_marked_as_received");
                                ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("message_marked_as_received");
                            },
                                error -> ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error_by_receive_message", "message", error.getMessage()),
                                () -> Log.d(TAG, "receive message listener is disposed"));
                // The subscription is held by the application's disposable container, not by this
                // service.
                MyApplication.instance.disposables.add(disposable);
            } catch(NumberFormatException ignored){}

            message = "Nachricht:\n" + message;
        }


        // Null when no known key matched, the id was not numeric, or the chat is visible.
        if(notificationIntent != null) {
            Log.d(TAG, "Im NotificationBuilder");
            NotificationBuilder.getInstance().notify(message, notificationIntent, this);
        }
    }

    Intent getIntent(Class<?> cls){
        return new Intent(this, cls);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        Log.d(TAG, "FCM message recieved: " + from + " with data: " + data);
        createNotification(data);
    }

    @Override
    public void onNewToken(String refreshedToken) {
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        GcmManager manager = GcmManager.getInstance();
        // The flag is cleared first, so until a push_token_updated event sets it again, GcmManager
        // treats the token as not uploaded.
        manager.storeRegistrationIsSentToServer(false);

        AccountInfo.getInstance().setRegistrationId(refreshedToken);

        // Without a login the refreshed token is only stored locally.
        if (AccountInfo.getInstance().isLoggedIn()) {
            manager.sendRegistrationIdToBackend(refreshedToken);
        }
    }
}
