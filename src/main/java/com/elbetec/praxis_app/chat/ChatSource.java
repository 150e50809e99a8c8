/*
 * Keeps the local chat history in step with the server. A download is a reactive chain: take the
 * current account, require it to be ready and the network to be reachable, send a blocking GET,
 * then hand the response to ChatResponseParser. Locally queued messages are uploaded through
 * sync(), which lets only one upload pass run at a time and queues one rerun if it is called
 * meanwhile. The class also clears or lists stored chats and reports a message as read. Work
 * subscribes on the io scheduler, and every subscription is added to the application's
 * disposables.
 */
package com.elbetec.praxis_app.chat;

import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.core.database.ChatDao;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.DaoSession;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.HttpQueryBuilder;

import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.network.ReachabilityMonitor;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import okhttp3.Response;

import org.greenrobot.greendao.query.QueryBuilder;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class ChatSource {
    private static final String TAG="chat:";

    /**
     * Both flags are read and written only while the ChatSource class lock is held. syncActive
     * marks a running upload pass, and retrySyncRequired records that sync() was called during it.
     */
    private static boolean syncActive = false;
    private static boolean retrySyncRequired = false;

    public ChatSource() {
        Log.d(TAG, "chat initialized");
    }

    public static Observable<Result> reloadRX(boolean fetchAllMessages) {
        // take(1) uses only the account available at subscription time. A not-ready account or an
        // unreachable network ends the chain with an error before any request is made.
        return ServiceLocator.getInstance().getService(AccountSource.class)
                .getSubject()
                .take(1L)
                .map(AccountReadyCheck.INSTANCE)
                .flatMap(acc -> ServiceLocator.getInstance().getService(ReachabilityMonitor.class)
                                .getState()
                                .map(new InternetCheckFunction(acc)))
                .map(acc -> {
                    // acc is instance of valid account
                    UserCredentials creds = AccountInfo.getInstance().getCredentials();
                    HttpQueryBuilder queryBuilder = new HttpQueryBuilder()
                            .param("chat[patient_id]", creds.getUserId())
                            .param("patient[token]", creds.getToken())
                            .param("encrypted", "true")
                            .param("all", (fetchAllMessages?"true":"false"));

                    Response resp = NetworkManager
                            .createRequest()
                            .auth("chat")
                            .method("get")
                            .praxisUrl("chats.xml")
                            .parameters(queryBuilder)
                            .performSync();
                    // resp is either null or instance of okhttp3.Response
                    Result result = new Result("ok", Result.ResultStatus.WAIT);
                    result.put("account", acc);
                    result.put("response", resp);
                    return result;
                })
                .map(ChatResponseParser.INSTANCE);
    }

    public static void reloadRemotely(boolean fetchAllMessages) {
        Disposable disp = reloadRX(fetchAllMessages)
                .subscribeOn(Schedulers.io())
                .subscribe( res -> {
                    Log.d(TAG, "got message");
                    Object newItems = res.get("newItems");
                    // The in-app event fires only when at least one previously unknown message
                    // arrived; updates to known messages stay silent.
                    if ((newItems instanceof ArrayList) && ((ArrayList) newItems).size() > 0) {
                        Log.d(TAG, "got new items, firing in-app event");
                        ServiceLocator.getInstance().getService(AppMessageService.class).post(
                                new AppMessageEvent("new_chat_messages").type("chat")
                        );
                    }
                }, error -> {
                    // Errors such as "no_internet" or "account is not ready" are only logged.
                    Log.d(TAG, "got error:" + error.getMessage());
                }, () -> {
                    Log.d(TAG, "completed");
                });
        MyApplication.instance.disposables.add(disp);
    }

    public static synchronized void sync() {
        // A call during a running pass does not start a second pass. It only sets the flag, so the
        // completion handler runs one more pass, however many calls came in.
        if (ChatSource.syncActive) {
            retrySyncRequired = true;
            Log.d(TAG, "sync is busy, scheduling re-update");
            return;
        }
        ChatSource.syncActive = true;
        Disposable disp = ChatSource.syncRX()
                .subscribeOn(Schedulers.io())
                .subscribe( res -> {
                    Log.d(TAG, "got message: "+res.message);
                    List resultList = (List)res.get("chats");
                    // syncRX always reports SUCCESS, so whether the event fires depends only on
                    // whether any queued message was processed.
                    if ((resultList.size() > 0) && (res.status == Result.ResultStatus.SUCCESS)) {
                        ServiceLocator.getInstance().getService(AppMessageService.class).post(
                                new AppMessageEvent("chats_uploaded").type("chat")
                        );
                    }
                }, error -> {
                    Log.e(TAG, "got error by sync: " + error.getMessage());
                    // On error the busy flag is released, but no queued rerun is started here; the
                    // flag stays set until a later pass completes.
                    synchronized (ChatSource.class) {
                        syncActive = false;
                    }
                }, () -> {
                    Log.d(TAG, "sync finished");
                    synchronized (ChatSource.class) {
                        syncActive = false;

                        // Calling sync() while holding the class lock is allowed because Java
                        // monitors are reentrant. It sets syncActive again before this handler
                        // returns.
                        if (retrySyncRequired) {
                            retrySyncRequired = false;
                            ChatSource.sync();
                        }
                    }
                });
        MyApplication.instance.disposables.add(disp);
    }

    private static Observable<Result> syncRX() {
        Result startResult = new Result("start", Result.ResultStatus.WAIT);

        return Observable.just(startResult)
                .concatMap(n -> {
                    QueryBuilder<Chat> qb = DBHolder.getInstance().getDefSession().getChatDao().queryBuilder();
                    // Rows with id 0 have not received a server id yet. Date order keeps the
                    // uploads in the order the messages were written.
                    qb.where(ChatDao.Properties.Id.eq(0L));
                    qb.orderAsc(ChatDao.Properties.Date);
                    return Observable.fromIterable(qb.list());
                })
                .map(ChatUploadFunction.INSTANCE)
                .toList()
                .toObservable()
                .map(lst -> {
                    Log.d(TAG, "chat upload is finished, items uploaded: " + lst.size());
                    Result result = new Result("ok", Result.ResultStatus.SUCCESS);
                    result.put("chats", lst);
                    return result;
                });
    }

    public void clean() {
        Log.d(TAG,"deleting all chat messages from database");
        // Any failure is swallowed, and nothing is reported to the caller.
        try {
            DBHolder ss = DBHolder.getInstance();
            DaoSession ds = ss.getDefSession();
            QueryBuilder qb = ds.getChatDao().queryBuilder();
            // Deleting without detaching leaves entities cached in the session, so clear() below
            // drops those as well.
            qb.buildDelete().executeDeleteWithoutDetachingEntities();

            ds.clear();
        } catch (Exception e) {
        }
    }


    /**
     * Returns every stored message oldest first, or an empty list if database access throws.
     */
    public List<Chat> loadAll() {
        Log.d(TAG, "in load All (Chat)");
        try {
            DBHolder ss = DBHolder.getInstance();
            DaoSession ds = ss.getDefSession();
            QueryBuilder<Chat> qb = ds.getChatDao().queryBuilder();
            qb.orderAsc(ChatDao.Properties.Date);
            return qb.list();
        } catch (Exception e) {
            return new ArrayList<Chat>();
        }
    }

    public void markReadRemotely(Chat c) {
        // Fire-and-forget: results and errors are discarded, so a failed request leaves isRead at
        // 0 locally.
        Disposable d = markReadRemotelyRX(c)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        res -> {
                            // nothing
                        }, err -> {
                        }, () -> {
                        }
                );
        MyApplication.instance.disposables.add(d);
    }

    public Observable<Result> markReadRemotelyRX(Chat c) {
        final Result startResult = new Result("start", Result.ResultStatus.WAIT);
        startResult.put("chat", c);

        return Observable
                .just(startResult)
                .zipWith(ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(), AccountAttachFunction.INSTANCE)
                .flatMap(res -> {
                    Account acc = (Account)res.getAs("account");
                    Chat chat = (Chat)res.getAs("chat");

                    // The read time is formatted in the Europe/Berlin zone with an en_US POSIX
                    // locale, whatever the device settings are.
                    String date = DateHelper.format(new Date(),"dd.MM.yyy HH:mm", DateHelper.locale_en_US_POSIX, TimeZone.getTimeZone("Europe/Berlin"));


                    HttpQueryBuilder builder = new HttpQueryBuilder()
                            .param("[chat]patient_id", acc.userId)
                            .param("[chat]read_at", date)
                            .param("patient[token]", acc.token);
                    // For a chat with id 42, the request is a PUT to chats/42.xml. The answer is
                    // zipped with the Result so MarkChatReadFunction can mark the local row read.
                    return NetworkManager.performSyncRequest("chats/" + chat.id + ".xml", "chat", "put", builder)
                            .zipWith(Observable.just(res), MarkChatReadFunction.INSTANCE);
                });
    }
}
