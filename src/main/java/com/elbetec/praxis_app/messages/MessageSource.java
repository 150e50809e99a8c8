/*
 * Keeps the local message table in step with the server's notification list and publishes change
 * events to subscribers. reloadRemotelyRX waits for a ready account and a reachable network, then
 * retries server deletion of locally flagged messages, fetches the notification XML and hands it
 * to parseMessagesResponse. That method upserts the parsed messages in transactions and emits
 * MessageEvents on the shared PublishSubject. The server's total is then compared with the local
 * count, and a mismatch on a partial reload wipes the table and reloads everything. Other methods
 * send single-message confirm, pushed, read and delete requests, and a failed delete leaves an
 * isDeleted flag that the next reload retries.
 */
package com.elbetec.praxis_app.messages;

import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.MessageDao;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.utils.AppException;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.HttpQueryBuilder;
import com.elbetec.praxis_app.utils.XMLHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.RuntimeError;
import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.network.ReachabilityMonitor;
import de.elbetec.libs.common.xml.XmlNode;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Response;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.QueryBuilder;

public class MessageSource {
    private static final String TAG = "msg:";
    /**
     * Holds the subscription of the latest forceReloadRemotely run, so a new call can dispose of
     * one that is still active.
     */
    private Disposable reloadDisposable;

    /**
     * Event pushed through the subject. parseMessagesResponse sets type "new" with the newly
     * inserted messages, or "updated" with an empty list when its final batch inserted nothing.
     */
    public static class MessageEvent {
        public List<Message> messages;
        public String type;

        public MessageEvent(List<Message> list, String type) {
            this.messages = list;
            this.type = type;
        }
    }

    /**
     * Parses one notification list response, upserts every message into the database and returns
     * the server's "total" attribute. It returns 0 when that attribute is not a number. Events are
     * emitted as a side effect, and any server or parse error is logged to FirebaseService and
     * rethrown.
     */
    private Integer parseMessagesResponse(Response response) throws Exception {
        // Only codes up to 200 pass, so redirects and any other 2xx code count as failures as
        // well.
        if (response.code() > 200) {
            response.close();
            throw new RuntimeException("rx: got error from server. code: " + response.code());
        }

        // The whole body is read into memory before parsing, which consumes the response.
        String responseString = response.body().string();

        Set<String> ids = new HashSet<>();
        List<Message> messages = new ArrayList<>();
        AbstractDao<Message, ?> messageDao = DBHolder.getInstance().getDefSession().getMessageDao();

        Exception exception;
        int responseTotal = 0;
        // A null root means the body was not parseable XML, and the else branch at the end turns
        // that into an error.
        XmlNode root = XmlNode.parseString(responseString);
        if (root != null) {
            // An error payload from the server skips all parsing and falls through to the shared
            // logging and rethrow below.
            exception = XMLHelper.responseError(root);
            if (exception == null) {
                try {
                    // A missing or non-numeric total leaves 0. reloadRemotelyRX then sees a count
                    // mismatch unless the local table holds no non-deleted messages.
                    responseTotal = Integer.parseInt(root.getAttribute("total"));
                } catch (NumberFormatException e) {
                }

                for (XmlNode xmlTree : root.findChildren("notification")) {
                    Message message = new Message();

                    try {
                        // A notification is dropped without an id element, or with an id that
                        // Long.parseLong rejects.
                        XmlNode id = xmlTree.findChild("id");
                        if (id == null) {
                            Log.e(TAG, "message skipped as it has no id Node");
                            continue;
                        } else {
                            message.message_id = Long.parseLong(id.text);
                        }
                    } catch (NumberFormatException e2) {
                        Log.e(TAG, "message skipped as cannot parse id");
                        continue;
                    }

                    // patient_id comes only from kid/kid_id, and otherwise keeps the value a new
                    // Message starts with.
                    XmlNode kid = xmlTree.findChild("kid");
                    if (kid != null) {
                        XmlNode kidIdNode = kid.findChild("kid_id");
                        if (kidIdNode != null) {
                            message.patient_id = kidIdNode.text;
                        }
                    }

                    // Deduplicates within this one response by id and patient. With id 42 for kids
                    // 7 and 8 both are kept, but a second 42 for kid 7 is dropped, so the first
                    // occurrence wins.
                    String uniqueKey = message.message_id + ":" + message.patient_id;
                    if (ids.contains(uniqueKey)) {
                        continue;
                    }
                    ids.add(uniqueKey);

                    // Looks up an existing row with the same message and patient id. If one is
                    // found, that entity is updated and saved in place of the freshly built one,
                    // so save updates the row instead of inserting a duplicate.
                    Message msg = messageDao.queryBuilder().where(
                        MessageDao.Properties.Message_id.eq(message.message_id),
                        MessageDao.Properties.Patient_id.eq(message.patient_id)
                    ).limit(1).unique();

                    message = (msg != null ? msg : message);

                    // Fields below are only overwritten when their element is present, so on an
                    // existing row an absent element keeps the stored value. doctor_id is the
                    // exception: it falls back to the doctor of the last account version.
                    XmlNode name = xmlTree.findChild("name");
                    if (name != null) {
                        message.name = name.text;
                    }

                    XmlNode employeeId = xmlTree.findChild("employee");
                    if (employeeId != null) {
                        message.doctor_id = employeeId.text;
                    } else {
                        message.doctor_id = MyApplication.instance.getLastAccountVersion().doctor.userID;
                    }

                    XmlNode content = xmlTree.findChild("content");
                    if (content != null) {
                        // Strips the encoded carriage-return entity that the server leaves in the
                        // text.
                        message.content = content.text.replace("&#13;", "");
                    }

                    XmlNode notificationType = xmlTree.findChild("notification_type");
                    if (notificationType != null) {
                        message.type = notificationType.text;
                    }

                    XmlNode read = xmlTree.findChild("read");
                    if (read != null) {
                        // Only "1" or "true" count as read, and any other text sets false.
                        message.isRead = read.text.equals("1") || read.text.equals("true");
                    }

                    XmlNode isConfirmable = xmlTree.findChild("confirmable");
                    // confirmed and confirm_text are read only when confirmable is true. A false
                    // or missing confirmable leaves all three fields untouched.
                    if (isConfirmable != null) {
                        if (isConfirmable.text.equals("1") || isConfirmable.text.equals("true")) {
                            message.isConfirmable = true;
                            XmlNode isConfirmed = xmlTree.findChild("confirmed");
                            if (isConfirmed != null) {
                                message.isConfirmed = isConfirmed.text.equals("1") || isConfirmed.text.equals("true");
                            }
                            XmlNode confirmText = xmlTree.findChild("confirm_text");
                            if (confirmText != null) {
                                message.confirmText = confirmText.text;
                            }
                        }
                    }

                    XmlNode rawAttachments = xmlTree.findChild("attachments");
                    if (rawAttachments != null) {
                        // The attachments subtree is stored as serialized XML text, not as parsed
                        // objects.
                        message.rawAttachments = rawAttachments.toString();
                    }

                    XmlNode datetime = xmlTree.findChild("sent_at");
                    if (datetime != null) {
                        // Server times use the day.month.year hour:minute pattern in Berlin time.
                        message.date = DateHelper.parse(datetime.text, "dd.MM.yyyy HH:mm", DateHelper.locale_en_US_POSIX, DateHelper.timezone_Berlin);
                    }

                    if (kid != null) {
                        XmlNode last_name = kid.findChild("kid_last_name");
                        XmlNode first_name = kid.findChild("kid_first_name");
                        if (first_name != null && last_name != null) {
                            // The name is set only when both parts exist, and trim removes the
                            // joining space if either part is empty.
                            message.patientName = (first_name.text + " " + last_name.text).trim();
                        }
                    }


                    XmlNode appointment = xmlTree.findChild("appointment");
                    if (appointment != null) {
                        try {
                            XmlNode start = appointment.findChild("start");
                            if (start != null) {
                                // start is stored before the id is parsed, so a non-numeric
                                // appointment id still keeps the start text and only skips
                                // appointment_id.
                                message.appointment_date = start.text;
                            }
                            XmlNode id = appointment.findChild("id");
                            if (id != null) {
                                message.appointment_id = Long.parseLong(id.text);
                            }
                        } catch (NumberFormatException e2) {
                        }
                    }

                    // Once the pending list exceeds 100 entries, it is saved in one transaction.
                    // For 250 notifications, batches of 101 are written twice inside the loop and
                    // the last 48 after it.
                    messages.add(message);
                    // store in batches of more than 100 messages
                    if (messages.size() > 100) {
                        List<Message> newMsg = new ArrayList<>();
                        Database database = messageDao.getDatabase();
                        database.beginTransaction();
                        try {
                            for (Message curMsg : messages) {
                                // Newness has to be decided before save, because save assigns a
                                // uid to inserted rows. A null or 0 uid means the message was
                                // never stored.
                                if (curMsg.uid == null || curMsg.uid == 0) {
                                    newMsg.add(curMsg);
                                }
                                messageDao.save(curMsg);
                            }
                        } catch (Exception e) {
                            // An exception stops the loop, so the rest of this batch is not saved
                            // while earlier saves stay in the transaction.
                            Log.e(TAG, "cannot insert or update message: " + e.getMessage());
                        } finally {
                            // The transaction is marked successful even after an exception, so the
                            // rows saved before the failure are committed.
                            database.setTransactionSuccessful();
                            database.endTransaction();
                        }
                        Log.d(TAG, "processed: " + messages.size() + " messages, new: " + newMsg.size());
                        messages = new ArrayList<>();
                        if (newMsg.size() > 0) {
                            // Subscribers get a "new" event for each batch that inserted messages,
                            // before parsing continues.
                            subject.onNext(new MessageEvent(newMsg, "new"));
                        }
                    }
                }

                List<Message> lastNewMsg = new ArrayList<>();
                if (messages.size() > 0) {
                    Database database = messageDao.getDatabase();
                    database.beginTransaction();
                    try {
                        for (Message msg : messages) {
                            // The final batch treats only a null uid as new, unlike the in-loop
                            // batches, which also accept 0.
                            if (msg.uid == null) {
                                lastNewMsg.add(msg);
                            }
                            messageDao.save(msg);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "cannot insert or update message #2: " + e.getMessage());
                    } finally {
                        database.setTransactionSuccessful();
                        database.endTransaction();
                    }
                }
                // One final event is always emitted after a successful parse. It is "new" if the
                // last batch inserted messages, and otherwise "updated" with an empty list, even
                // when earlier batches already emitted "new".
                if (lastNewMsg.size() > 0) {
                    subject.onNext(new MessageEvent(lastNewMsg, "new"));
                } else {
                    subject.onNext(new MessageEvent(lastNewMsg, "updated"));
                }
                // The counts logged here cover only the last batch.
                Log.d(TAG, "finally processed: " + messages.size() + " messages, new: " + lastNewMsg.size());
            }
        } else {
            exception = new RuntimeException("cannot_parse_messages_xml");
        }
        // Both server-reported errors and unparseable XML end here. The exception is rethrown
        // after logging, so the calling Observable errors.
        if (exception != null) {
            String errorMessage = exception.getMessage();
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error_by_parse_messages", "message",
                    errorMessage == null ? "empty" : errorMessage);
            throw exception;
        }
        return responseTotal;
    }

    /**
     * Hot subject: subscribers receive only events emitted after they subscribe, and nothing is
     * replayed.
     */
    private PublishSubject<MessageEvent> subject = PublishSubject.create();

    /**
     * Runs the pending-deletion sync and then passes the ready account on. The sync's result
     * string is only logged, so deletion failures never stop the reload.
     */
    private ObservableSource<Account> syncDeletedMessages(Account readyAccount) {
        return syncDeletedMessagesRX("unknown").map(result -> {
            Log.d(TAG, "sync deleted finished, result: " + result);
            return readyAccount;
        });
    }

    /**
     * Forces a full reload only when the counts differ on a partial reload. The nested call passes
     * all = true and so never recurses again. Its strings are emitted, and otherwise "ook" is
     * emitted.
     */
    private ObservableSource<String> clearDatabaseAndReload(boolean all, Boolean isMessagesCountWasDifferent) {
        if (isMessagesCountWasDifferent && !all) {
            // counts differ: clear local messages and fetch all of them again
            DBHolder.getInstance().getDefSession().getMessageDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
            return reloadRemotelyRX(true);
        }
        return Observable.just("ook");
    }

    private ObservableSource<String> deleteLocallyMarkedMessages(String s, Account account) {
        QueryBuilder<Message> querydb = DBHolder.getInstance().getDefSession().getMessageDao().queryBuilder();

        querydb.where(MessageDao.Properties.IsDeleted.eq(true));
        List<Message> deleteMessages = querydb.list();

        // With nothing flagged, the previous state string passes through unchanged.
        if (deleteMessages.size() == 0) {
            Log.d(TAG, "nothing to delete");
            return Observable.just(s);
        }

        // Deletions run concurrently through flatMap. deleteMessageRX turns every error into a
        // value, so count includes failed attempts, and those messages stay flagged for the next
        // run.
        return Observable.fromIterable(deleteMessages)
                .flatMap(message -> deleteSingleMessageRX(message))
                .count()
                .toObservable()
                .map((i) -> {
                    Log.d(TAG, "rx: deleted " + i + " elements");
                    return "all_deleted";
                });
    }

    /**
     * Wrapping the synchronous parse in map turns its exceptions into onError. The parse runs on
     * whichever thread emits the response.
     */
    private Observable<Integer> parseResponsePullparserRX(Response response) {
        return Observable.just(response).map(msgResponse -> {
            return parseMessagesResponse(msgResponse);
        });
    }

    /**
     * Fetching the ready account is moved to the io scheduler, so the database query and deletion
     * requests that follow start off the caller's thread.
     */
    private Observable<String> syncDeletedMessagesRX(String s) {
        Log.d(TAG, "rx: syncing deleted locally messages. previous state: " + s);
        // load list of messages locally marked for deletion
        return ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount()
                .subscribeOn(Schedulers.io())
                .flatMap(account -> deleteLocallyMarkedMessages(s, account));
    }

    /**
     * Exists as the per-item step of the flatMap in deleteLocallyMarkedMessages. It logs the
     * message key and delegates.
     */
    private ObservableSource<String> deleteSingleMessageRX(Message message) {
        Log.d(TAG, "rx: deleting single message from server: " + message.message_id + ":" + message.patient_id);
        return deleteMessageRX(message);
    }

    /**
     * Sends the "confirmed" property for one message once an account is ready. The message and
     * confirmation text travel in a Result, to which the account is added by zipping with the
     * first ready account. The response is combined with that same Result by
     * MessageSourceConsumer.
     */
    public Observable<Result> confirmRemotely(Message message, String confirmationText) {
        Result startResult = new Result("start", Result.ResultStatus.WAIT);
        startResult.put("msg", message);
        startResult.put("confirm_text", confirmationText);

        return Observable.just(startResult)
                .zipWith(ServiceLocator.getInstance().getService(AccountSource.class).getSubject()
                        .filter(account -> account.isReady)
                        .take(1L), (result, account) -> {
                    result.put("account", account);
                    return result;
                })
                .flatMap((result) -> {
                    Message msg = (Message) result.getAs("msg");
                    Account account = (Account) result.getAs("account");

                    HttpQueryBuilder builder = new HttpQueryBuilder()
                            .param("patient_id", account.userId)
                            .param("notification_id", "" + msg.message_id)
                            .param("patient[token]", account.token)
                            .param("kid_id", msg.patient_id)
                            .param("property", "confirmed");

                    String ct = (String) result.getAs("confirm_text");
                    // confirm_text is sent only when a text was given, so a null confirmation
                    // sends the property alone.
                    if (ct != null) {
                        builder.param("confirm_text", ct);
                    }

                    return NetworkManager.performSyncRequest("notifications_patients/set_property.xml", "notification", "get", builder)
                            .zipWith(Observable.just(result), new MessageSourceConsumer(result));
                });
    }

    /**
     * Deletes one message on the server and then locally. Credentials come from AccountInfo, and
     * the account emission only acts as a readiness gate. Because of onErrorReturn, failures never
     * reach the subscriber: "ok" means deleted everywhere, and "ok #2" means flagged for a later
     * retry.
     */
    public Observable<String> deleteMessageRX(final Message message) {
        return ServiceLocator.getInstance().getService(AccountSource.class).getSubject()
                .filter(account -> account.isReady)
                .take(1L)
                .map(account -> {
                    UserCredentials credentials = AccountInfo.getInstance().getCredentials();
                    return new HttpQueryBuilder()
                            .param("patient_id", credentials.getUserId())
                            .param("notification_id", "" + message.message_id)
                            .param("patient[token]", credentials.getToken())
                            .param("kid_id", message.patient_id);
                })
                .flatMap((builder) -> {
                    Log.d(TAG, "rx: got account by delete message");
                    // first check if there is connectivity
                    return ServiceLocator.getInstance().getService(ReachabilityMonitor.class).getState()
                            .take(1L)
                            .map(reachability -> {
                                Log.d(TAG, "got reachability: " + reachability.isReachable());
                                if (!reachability.isReachable()) {
                                    Log.e(TAG, "no internet by delete message, emitting error");
                                    throw new RuntimeException(AppHelper.getString("error_no_internet_connection"));
                                }
                                return builder;
                            });
                })
                .flatMap((builder) -> {
                    Log.d(TAG, "rx: starting delete network request");
                    return NetworkManager.createRequest()
                            .auth("notification")
                            .method("get")
                            .parameters(builder)
                            .praxisUrl("notifications_patients/cancel_notification.xml")
                            .performAsObservable();
                })
                .map((response) -> {
                    if (response.code() > 200) {
                        response.close();
                        throw new RuntimeException("got error from server. code: " + response.code());
                    }
                    String deleteResult = response.body().string();

                    XmlNode root = XmlNode.parseString(deleteResult);
                    if (root == null) {
                        // A body that is not XML is reported as a 500 RuntimeError, which the
                        // error handler below also catches.
                        throw new RuntimeError(500, AppHelper.getString("response_error"));
                    }

                    XMLHelper.XmlException error = XMLHelper.responseError(root);
                    if (error != null) {
                        throw error;
                    }

                    Log.d(TAG, "deleted from server. result: " + deleteResult + ", deleting message from database");

                    // finally delete message from database if deletion on server successful
                    DBHolder.getInstance().getDefSession().getMessageDao().delete(message);

                    return "ok";
                })
                .onErrorReturn((throwable -> {
                    // we weren't able to delete message on server
                    // instead, mark it for deletion, so that we will be able to delete it next time we will get network access
                    Log.d(TAG, "got error by trying to delete message, mark message as deleted in db: " + throwable.getMessage());
                    AbstractDao<Message, ?> messageDao = DBHolder.getInstance().getDefSession().getMessageDao();
                    // Flagged messages are hidden by loadAll and picked up by
                    // deleteLocallyMarkedMessages on the next reload.
                    message.isDeleted = true;
                    messageDao.save(message);
                    return "ok #2";
                }));
    }

    /**
     * Deletes every message row, including flagged ones, and any exception is swallowed.
     */
    public void clean() {
        Log.d(TAG, "deleting all messages from database");
        try {
            DBHolder.getInstance().getDefSession().getMessageDao().queryBuilder().buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
        }
    }

    public void forceReloadRemotely(boolean all) {
        // A still-active reload is disposed of and logged as "busy" before the new one starts, so
        // only one forced reload runs at a time.
        if (this.reloadDisposable != null && !this.reloadDisposable.isDisposed()) {
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error_msg_force_remote", "message", "busy");
            this.reloadDisposable.dispose();
        }

        // take(1) completes after the first emitted string, which disposes of the rest of the
        // chain, including a nested full reload that has already emitted.
        this.reloadDisposable = reloadRemotelyRX(all)
                .take(1L)
                .subscribe((result) -> Log.d(TAG, "result in force reload: " + result), (e) -> {
                    // The error text falls back to an empty string, so the logged event always has
                    // a non-null value.
                    String msg = (e == null ? "" : e.getMessage());
                    if (msg == null) {
                        msg = "";
                    }
                    ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error_msg_force_remote", "message", msg);
                    Log.d(TAG, "error in force reload: " + e.getMessage());
                }, () -> {
                    Log.d(TAG, "finished in force reload");
                });
    }

    public PublishSubject<MessageEvent> getSubject() {
        return this.subject;
    }

    /**
     * Returns the non-deleted messages, newest date first with ties broken by descending
     * message_id. Any query failure returns an empty list.
     */
    public List<Message> loadAll() {
        try {
            QueryBuilder<Message> querydb = DBHolder.getInstance()
                    .getDefSession()
                    .getMessageDao()
                    .queryBuilder();

            querydb.where(MessageDao.Properties.IsDeleted.eq(false));
            querydb.orderDesc(MessageDao.Properties.Date, MessageDao.Properties.Message_id);
            return querydb.list();
        } catch (Exception e) {
            return new ArrayList<Message>(0);
        }
    }

    /**
     * Reports the "pushed" property for one message once an account is ready. Unlike markReadRX,
     * it writes nothing to the database. The returned Result carries the response root and
     * SUCCESS.
     */
    public Observable<Result> markAsReceivedRX(Message message) {
        Result startResult = new Result("start", Result.ResultStatus.WAIT);
        startResult.put("msg", message);

        return Observable.just(startResult)
                .zipWith(ServiceLocator.getInstance().getService(AccountSource.class).getSubject()
                        .filter(account -> account.isReady)
                        .take(1L), (result, account) -> {
                    result.put("account", account);
                    return result;
                })
                .observeOn(Schedulers.io())
                .flatMap((result) -> {
                    Message msg = (Message) result.getAs("msg");
                    Account account = (Account) result.getAs("account");

                    return NetworkManager.performSyncRequest("notifications_patients/set_property.xml", "notification", "get",
                            new HttpQueryBuilder()
                                    .param("patient_id", account.userId)
                                    .param("notification_id", "" + msg.message_id)
                                    .param("patient[token]", account.token)
                                    .param("kid_id", msg.patient_id)
                                    .param("property", "pushed")
                    )
                            .zipWith(Observable.just(result), (root, _result) -> {
                                _result.put("root", root);
                                _result.message = "ok";
                                _result.status = Result.ResultStatus.SUCCESS;
                                return _result;
                            });
                });
    }

    /**
     * Only the first ready emission of the account subject sends the "read" request.
     */
    public Observable<Result> markReadRX(final Message message) {
        // Switching to io first makes the blocking performSync below run off the caller's thread.
        return ServiceLocator.getInstance().getService(AccountSource.class).getSubject()
                .observeOn(Schedulers.io())
                .filter(account -> account.isReady)
                .take(1L)
                .map(account -> {
                    // Credentials are read from AccountInfo, not from the emitted account.
                    UserCredentials credentials = AccountInfo.getInstance().getCredentials();
                    return new HttpQueryBuilder()
                            .param("patient_id", credentials.getUserId())
                            .param("notification_id", "" + message.message_id)
                            .param("patient[token]", credentials.getToken())
                            .param("kid_id", message.patient_id)
                            .param("property", "read");

                })
                .flatMap((builder) -> {
                    Response response = NetworkManager.createRequest()
                            .auth("notification")
                            .method("get")
                            .praxisUrl("/notifications_patients/set_property.xml")
                            .parameters(builder)
                            .performSync();

                    // The finally block closes the response on every path, after the body stream
                    // has been parsed.
                    try {
                        if (response.isSuccessful()) {
                            XmlNode root = XmlNode.parse(response.body().byteStream(), "UTF-8");
                            if (root != null) {
                                XMLHelper.XmlException error = XMLHelper.responseError(root);
                                if (error != null) {
                                    return Observable.error(error);
                                }
                                AbstractDao<Message, ?> messageDao = DBHolder.getInstance().getDefSession().getMessageDao();
                                // The read flag is saved locally only after the server accepted
                                // the request. Unlike deleteMessageRX, failures reach the
                                // subscriber as errors.
                                message.isRead = true;
                                messageDao.save(message);
                                return Observable.just(new Result("ok", Result.ResultStatus.SUCCESS));
                            }
                            return Observable.error(new RuntimeException("empty_response"));
                        } else {
                            // A non-2xx response errors with the HTTP reason phrase.
                            return Observable.error(new RuntimeException(response.message()));
                        }
                    } finally {
                        response.close();
                    }
                });
    }

    public Observable<String> reloadRemotelyRX(boolean all) {
        Log.d(TAG, "rx: performing reload messages... all? " + all);

        MyApplication.instance.getAccount();
        // Combines the last ready account with the first reachability state. When offline, an
        // AppException ends the chain before any deletion sync or fetch.
        return ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount()
                .zipWith(ServiceLocator.getInstance().getService(ReachabilityMonitor.class).getState()
                        .take(1L), (_account, state) -> {
                    if (!state.isReachable()) {
                        throw new AppException(AppHelper.getString("error_no_internet_connection"));
                    }
                    return _account;
                })

                // Sync deleted messages
                .flatMap(_account -> syncDeletedMessages(_account))

                // Fetch all messages
                .map(_account -> {
                    Log.d(TAG, "rx: got account by reload messages, networking works too");
                    String userId = _account.userId;
                    String token = _account.token;

                    HttpQueryBuilder builder = new HttpQueryBuilder()
                            .param("patient_id", userId)
                            .param("patient[token]", token)
                            .param("all", all ? "true" : "false");
                    return builder;
                })
                .flatMap(builder -> {
                    Log.d(TAG, "rx: starting fetch messages network request");
                    return NetworkManager
                            .createRequest()
                            .auth("notification")
                            .method("get")
                            .parameters(builder)
                            .praxisUrl("notifications/index_patient.xml")
                            .performAsObservable();
                })

                .concatMap(this::parseResponsePullparserRX)

                .map(messagesCount -> {
                    Log.d(TAG, "rx: got server quantity: " + messagesCount);
                    QueryBuilder<Message> querydb = DBHolder.getInstance().getDefSession().getMessageDao().queryBuilder();
                    querydb.where(MessageDao.Properties.IsDeleted.eq(false));
                    long localMessagesCount = querydb.count();
                    Log.d(TAG, "rx: local quantity: " + localMessagesCount);
                    return messagesCount != localMessagesCount;
                })

                .flatMap(isMessagesCountWasDifferent -> clearDatabaseAndReload(all, isMessagesCountWasDifferent));

    }
}
