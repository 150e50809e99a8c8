/*
 * Runs the background check for changed server data and feeds the in-app message stream. post
 * pushes events to a subject that delivers them only to observers already subscribed. sync waits
 * for a ready account and network, then asks the backend which areas changed since the saved time.
 * It turns the answer plus local force flags into a deduplicated list of area names and reloads
 * each area in turn. Only a fully successful run saves a new time under "inf_last_mod"; a failed
 * run keeps the old one, so the next call covers the same window again.
 */
package com.elbetec.praxis_app.utils;

import android.content.SharedPreferences;
import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.studies.StudiesService;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.file.FileUtils;
import de.elbetec.libs.common.network.ReachabilityMonitor;
import de.elbetec.libs.common.network.RequestParams;
import de.elbetec.libs.common.xml.XmlNode;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class AppMessageService {
    private final static String TAG = "inf:";
    private PublishSubject<AppMessageEvent> subject = PublishSubject.create();
    /**
     * Holds the current sync subscription; sync checks it to refuse a second run while this one is
     * not disposed.
     */
    private Disposable infSubscriber;

    // Clears the logbook sync flag unless the logbook sync failed
    static String clearLogbooksSyncFlag(String arg) {
        // The string must exactly match the marker returned by the Journal branch's onErrorReturn
        // in sync. Any other value, including a normal result, removes the flag.
        if(arg.equals("logbooks: ignore") == false) {
            FileUtils.getDefaultPreferences().edit().remove("lbs_sync_required").apply();
        }

        return arg;
    }

    public Observable<AppMessageEvent> getSubject() {
        return subject;
    }

    public void post(AppMessageEvent event) {
        subject.onNext(event);
    }

    public void sync() {
        // Returns without starting anything while the earlier run's subscription is still live, so
        // overlapping calls do not start a second request.
        if(infSubscriber != null && !infSubscriber.isDisposed()) {
            Log.d(TAG, "request already running, wait: " + MyApplication.instance.getLastAccountVersion().isReady);
            return;
        }

        Date currentDate = new Date();
        // Without a usable saved time, the window starts ten days back, which later makes the age
        // check add every area.
        Date lastModDate = DateHelper.addDays(currentDate, -10);

        String savedLastMods = FileUtils.getDefaultPreferences().getString("inf_last_mod", null);
        if(savedLastMods != null) {
            Date parsedLastModDate = DateHelper.parse(savedLastMods, "dd.MM.yyyy HH:mm:ss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
            if(parsedLastModDate != null) {
                Log.d(TAG, "got saved lastmod: " + savedLastMods);
                // Going back 60 seconds from the saved time makes successive windows overlap by a
                // minute.
                lastModDate = DateHelper.addSeconds(parsedLastModDate, -60);
            }
        }

        // Unix time in whole seconds: for example, a lastModDate of 1700000000000 ms gives
        // "1700000000".
        final String timestamp = "" + ((int) Math.floor(lastModDate.getTime() / 1000));
        // This effectively final copy lets the later lambda read the chosen window start.
        final Date calcLastModDate = lastModDate;
        infSubscriber = ServiceLocator.getInstance()
                //account ready
                .getService(AccountSource.class).getSubject()
                .subscribeOn(Schedulers.io())
                .take(1)
                .flatMap(account -> {
                    // An account that is not ready ends the whole sync with an error, so no
                    // request is made and the saved time stays.
                    if (!account.isReady) {
                        return Observable.error(new RuntimeException(AppHelper.getString("error_account_not_ready")));
                    }

                    // Only the first reachability state is checked. The exception thrown in map
                    // becomes an error on the stream and ends the sync the same way.
                    return ServiceLocator.getInstance().getService(ReachabilityMonitor.class).getState()
                            .take(1)
                            .map((networking) -> {
                                Log.d(TAG, "rx: got reachability: " + networking.isReachable());
                                if (!networking.isReachable()) {
                                    Log.e(TAG, "no internet by sync, emitting error");
                                    throw new RuntimeException(AppHelper.getString("error_no_internet_connection"));
                                }

                                return account;
                            });
                })
                //map account to params
                .map(account -> {
                    Log.d(TAG, "rx: got account by sync, networking works too ");
                    Log.d(TAG, "performig with timestamp: " + timestamp);

                    RequestParams params = new RequestParams();
                    params.put("patient_id", account.userId);
                    params.put("patient[token]", account.token);
                    params.put("time", timestamp);

                    return params;
                })
                //perform request
                .flatMap(params -> {
                    Log.d(TAG, "rx: starting updated info request");
                    NetworkingService service = ServiceLocator
                            .getInstance()
                            .getService(NetworkingService.class);
                    Result requestData = new Result("");
                    requestData.put("request", params);
                    return service.performBackendRequest("GET", "updated_infos/index.xml", "update", requestData);
                })
                //map from xml to updated info items
                .flatMap(result -> {
                    //a set drops duplicate entries
                    Set<String> updateItems = new LinkedHashSet<>();

                    // Age of the window in seconds. A window from the default ten days back gives
                    // at least 864000, the ten-day threshold, while a saved time from two hours
                    // ago gives about 7260 including the minute of overlap.
                    long timeToLast = (new Date().getTime() - calcLastModDate.getTime()) / 1000;
                    Log.d(TAG, "seconds since last update: " + timeToLast);

                    /*
                     * If we had no update for ten days or more, trigger all updates!
                     */
                    if(timeToLast >= 24 * 60 * 60 * 10) {

                        // In this case all six areas are added without looking at the server
                        // answer, even if the request failed.
                        Log.d(TAG, "adding all variants");
                        updateItems.add("Account");
                        updateItems.add("Notification");
                        updateItems.add("LZD");
                        updateItems.add("Journal");
                        updateItems.add("Item");
                        updateItems.add("Study");

                    } else if (result.status == Result.ResultStatus.SUCCESS) {
                        // A failed request with a window under ten days ends the sync with an
                        // error below, so the timestamp is not saved.
                        XmlNode attributes = (XmlNode) result.getAs("xml");
                        // The text of each child of the returned xml node is taken as an area
                        // name, and names already in the set are not added twice.
                        for (XmlNode node : attributes.getChildren()) {
                            String nodeText = node.text;

                            Log.d(TAG, "got message from server: " + nodeText);
                            updateItems.add(nodeText);
                        }

                        /*
                         * Check if flag is set to forcefully set update
                         */
                        SharedPreferences defaultsPreferences = FileUtils.getDefaultPreferences();
                        // These preference flags force an area into the list even when the server
                        // did not name it.
                        if(defaultsPreferences.getBoolean("lzd_sync_required", false)) {
                            updateItems.add("LZD");
                        }

                        if(defaultsPreferences.getBoolean("lbs_sync_required", false)) {
                            updateItems.add("Journal");
                        }
                        if(defaultsPreferences.getBoolean("lbs_items_sync_required", false)) {
                            updateItems.add("Item");
                        }
                        if(defaultsPreferences.getBoolean("studies_sync_required", false)) {
                            Log.d("ss:", "study event added due flag");
                            updateItems.add("Study");
                        }
                    } else {
                        return Observable.error(new RuntimeException("updated info request failed"));
                    }

                    // An empty set still completes: toList then yields an empty list, the time is
                    // saved and no event is posted.
                    return Observable.fromIterable(updateItems);
                })
                //iterate over items
                .concatMap(element -> {
                    // concatMap runs one area's reload at a time in the set's order, starting the
                    // next only after the previous one completes.
                    Log.d(TAG, "got message: " + element);

                    if(element.equals("Notification")) {
                        // Message reload errors become a plain string, so they do not stop the
                        // other areas; an XmlException code is only logged.
                        return ServiceLocator.getInstance().getService(MessageSource.class)
                                .reloadRemotelyRX(false)
                                .onErrorReturn((e) -> {
                                    if(e instanceof XMLHelper.XmlException) {
                                        XMLHelper.XmlException xe = (XMLHelper.XmlException)e;
                                        Log.d(TAG, "got error code " + xe.code + " by messages refresh");
                                    }

                                    return "error by reload messages";
                                })
                                .map((result) -> "finished with: " + result);
                    } else if(element.equals("Account")) {
                        // This branch has no onErrorReturn, so an account reload error ends the
                        // whole sync and the time is not saved.
                        return ServiceLocator.getInstance().getService(AccountSource.class).reloadRX();
                    } else if(element.equals("Journal")) {
                        return ServiceLocator.getInstance().getService(LogbookSource.class)
                                .syncLogbooksRX()
                                .onErrorReturn((e) -> {
                                    Log.d(TAG, "error by syncing logbooks: " + e.getMessage());
                                    // clearLogbooksSyncFlag checks for this fixed string, so a
                                    // failed sync keeps lbs_sync_required set for the next run.
                                    return "logbooks: ignore";
                                })
                                .map(AppMessageService::clearLogbooksSyncFlag);
                    } else if(element.equals("Item")) {
                        return ServiceLocator.getInstance().getService(LogbookSource.class)
                                .syncLogbookEventsRX()
                                .onErrorReturn((e) -> {
                                    Log.d(TAG, "error by syncing logbook events: " + e.getMessage());
                                    return "logbook items: ignore";
                                })
                                .map((r) -> {
                                    // The same marker rule as for Journal applies here, for the
                                    // lbs_items_sync_required flag.
                                    if(r.equals("logbook items: ignore") == false) {
                                        FileUtils.getDefaultPreferences()
                                                .edit().remove("lbs_items_sync_required").apply();
                                    }

                                    return r;
                                });
                    } else if(element.equals("LZD")) {
                        return ServiceLocator.getInstance().getService(LogbookSource.class)
                                .syncAllLZD().onErrorReturn((e) -> {
                                    Log.d(TAG, "error by syncing all logbooks: " + e.getMessage());
                                    return "all logbooks: ignore";
                                });
                    } else if(element.equals("Study")) {
                        return ServiceLocator.getInstance().getService(StudiesService.class)
                                .syncAllForms().onErrorReturn((e) -> {
                                    Log.d(TAG, "error by syncing all forms: " + e.getMessage());
                                    e.printStackTrace();
                                    return "all forms: ignore";
                                });
                    }

                    // A server name with no branch still yields a string, so it counts toward the
                    // result list and the posted event.
                    return Observable.just(element + " not bound to update method");
                })
                .toList()
                //handle results
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(result -> {
                    // The saved time is the moment sync started, not ended, so changes made while
                    // it ran fall inside the next window.
                    String newLastMods = DateHelper.format(currentDate,"dd.MM.yyyy HH:mm:ss", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);

                    Log.d(TAG, "saving new timestamp: " + newLastMods);
                    FileUtils.getDefaultPreferences().edit().putString("inf_last_mod", newLastMods).apply();
                })
                .subscribe(result -> {
                    Log.d(TAG, "got result: " + result + " (" + result.size() + " elements)");

                    // Any non-empty result, including ignore markers or unbound names, posts the
                    // news event on EventBus's default bus rather than on this service's subject.
                    if(result.size() > 0) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new AppMessageEvent("got some new information").type("account").desc("none"));
                    }
                }, e -> {
                    // Errors are only logged here; the saved time is left alone because
                    // doOnSuccess did not run.
                    Log.e(TAG, "error by refreshing: " + e.getMessage());

                    if (e instanceof XMLHelper.XmlException) {
                        XMLHelper.XmlException errorById = (XMLHelper.XmlException) e;
                        Log.e(TAG, "custom error, code " + errorById.code);

                        // Code 100 becomes an "account_deleted" event on the subject of the
                        // AppMessageService registered in ServiceLocator.
                        if (errorById.code == 100) {
                            ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("account_deleted").type("account").desc(errorById.getMessage()).code("" + errorById.code));
                        }
                    }
                });
    }
}
