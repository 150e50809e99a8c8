/*
 * Keeps account properties as key/value pairs in three places: an in-memory cache, Setting rows of
 * type "accountproperty" in the local database, and the server's settings.xml endpoint.
 * Construction preloads live rows into the cache and starts a sync loop that runs every 15 seconds
 * while the network is reachable. Each run re-queries the unsynchronized rows so that local and
 * remote copies are reconciled by timestamp. save and delete update the cache and database first,
 * then contact the server once AccountSource reports a ready account. query and queryRX answer
 * from the cache or fetch remotely, and the property itself always reaches callers through the
 * shared subject rather than as a return value.
 */
package com.elbetec.praxis_app.account;

import android.os.Bundle;
import android.util.Log;

import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.AccountProperty;
import com.elbetec.praxis_app.account.model.Setting;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.DaoSession;
import com.elbetec.praxis_app.core.database.SettingDao;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.HttpQueryBuilder;
import com.elbetec.praxis_app.utils.XMLHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.network.ReachabilityMonitor;
import de.elbetec.libs.common.xml.XmlNode;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.greenrobot.greendao.query.QueryBuilder;

public class AccountPropertiesSource
{
    private static final String TAG = "ap:";

    /**
     * Last known property per key. It is filled by the constructor preload, save, and remote
     * results, and entries are removed by delete. A failed query also stores its default here
     * marked failed, so later non-forced queries serve that entry locally until a forced reload
     * replaces it.
     */
    private Map<String,AccountProperty> cache = new ConcurrentHashMap<>();
    /**
     * Keys with a callback-based query in flight; the four-argument query adds the key before
     * requesting and removes it in both onResponse and onFailure, while queryRX does not use this
     * set.
     */
    private Set<String> runs = ConcurrentHashMap.newKeySet();
    /**
     * Every delivered property is published here, whether it came from the cache or the network
     * and whether it succeeded or failed. PublishSubject does not replay, so a subscriber sees
     * only results emitted after it subscribed.
     */
    private PublishSubject<AccountProperty> internalSubject = PublishSubject.create();
    /**
     * Holds the reachability-driven sync subscription created in the constructor.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    public AccountPropertiesSource()
    {
        // A database failure here is only printed, which leaves the cache empty so every first
        // query for a key goes remote.
        try
        {
            DaoSession session = DBHolder.getInstance().getDefSession();
            QueryBuilder<Setting> qb = session.getSettingDao().queryBuilder();
            qb.where(
                SettingDao.Properties.Deleted.eq(false),
                SettingDao.Properties.Type.eq("accountproperty")
            );
            List<Setting> all = qb.list();
            for(Setting setting: all)
            {
                Log.d(TAG,"preloading property " + setting.key + " :: " + setting.value);
                AccountProperty prop = new AccountProperty(setting.key,setting.value);
                // Preloaded entries are flagged cached so listeners can tell they came from local
                // storage rather than a fresh fetch.
                prop.cached = true;
                cache.put(setting.key,prop);
            }
        }
        catch(Exception  ex)
        {
            ex.printStackTrace();
        }

        // while reachable, periodically synchronize pending settings
        compositeDisposable.add(ServiceLocator.getInstance().getService(ReachabilityMonitor.class).observeState().switchMap(reachabilityState -> {
            // switchMap drops the previous inner stream on each state change: going unreachable
            // swaps in never(), which stops the ticks, and becoming reachable starts a new
            // interval that fires at once (delay 0) and then every 15 s. throttleFirst(14 s) then
            // drops ticks that come too close together. Example: with ticks at 0 s and 15 s, a
            // reachability flip at 20 s fires immediately but falls inside the 15–29 s window and
            // is dropped, and the next tick at 35 s passes.
            if(reachabilityState.isReachable())
            {
                return Observable.interval(0L,15L,TimeUnit.SECONDS);
            }
            else
            {
                return Observable.never();
            }
        }).throttleFirst(14L,TimeUnit.SECONDS).subscribe(aLong -> onSyncTrigger(aLong)));

    }

    /**
     * The tick count is ignored; each tick that passes the throttle runs a full synchronize.
     */
    private void onSyncTrigger(Long aLong)
    {
        synchronize();
    }

    /**
     * An XML error response publishes either the cached value or a failed default. The node is
     * returned either way, and queryRX then skips applyRemoteSetting for it.
     */
    private XmlNode handleQueryResponse(boolean useCached,boolean contains,String key,String def,Response response) throws IOException
    {
        // The response is consumed here and only the parsed node continues down the queryRX chain.
        Log.d(TAG,"rx: got result: code " + response.code());
        // Only non-2xx codes throw, which ends the queryRX stream with an error; a 2xx body is
        // parsed even when its XML reports an error.
        if(response.isSuccessful())
        {
            // The body can be read only once, as OkHttp's string() consumes it.
            XmlNode node = XmlNode.parseString(response.body().string());
            Exception ex = XMLHelper.responseError(node);
            if(ex!=null)
            {
                Log.d(TAG,"rx: this is an error, probably network error: " + ex.getMessage());
                // contains is cache membership as captured when the query started; the value is
                // republished only if it is still cached.
                if (useCached && contains && cache.containsKey(key))
                {
                    AccountProperty prop = cache.get(key);
                    prop.cached = true;
                    internalSubject.onNext(prop);
                } else
                {
                    // The failed default is also put into the cache, so a later non-forced query
                    // returns it locally without another request.
                    AccountProperty prop = new AccountProperty(key, def);
                    prop.failed = true;
                    internalSubject.onNext(prop);
                    cache.put(key,prop);
                }
            }
            return node;
        }
        else
        {
            throw new RuntimeException(AppHelper.getString("response_server_error") + " Code: " + response.code());
        }
    }

    /**
     * Reconciles the fetched value with the local row for key, updates database and cache,
     * publishes the winning value, and always returns "ok". Timestamps are compared as parsed
     * dates in milliseconds.
     */
    private String applyRemoteSetting(String def,String key,XmlNode node)
    {
        // A missing value child leaves value at def, and a missing timestamp child leaves the
        // timestamp empty; an unparsable timestamp then takes the last branch below.
        String value = def;
        String timestamp = "";
        XmlNode val = node.findChild("value");
        if(val!=null)
        {
            value = val.text;
            Log.d(TAG,"rx: got remote value: " + value);
        }
        XmlNode ts = node.findChild("timestamp");
        if(ts!=null)
        {
            timestamp = ts.text;
            Log.d(TAG,"rx: got remote timestamp: " + timestamp);
        }

        DaoSession session = DBHolder.getInstance().getDefSession();
        QueryBuilder<Setting> qb = session.getSettingDao().queryBuilder();
        qb.where(
            SettingDao.Properties.Key.eq(key),
            SettingDao.Properties.Type.eq("accountproperty")
        );
        qb.limit(1);
        List<Setting> res = qb.list();
        Setting setting;
        // No local row exists, so the remote value is stored as is without any comparison.
        if(res.size() == 0)
        {
            setting = new Setting();
            setting.key = key;
            setting.value = value;
            setting.timestamp = timestamp;
            setting.deleted = Boolean.FALSE;
            setting.type = "accountproperty";
            session.insert(setting);
        }
        else
        {
            Log.d(TAG,"rx: compare local and remote versions");
            setting = res.get(0);
            Date rds = DateHelper.parseAsTS(timestamp);
            // A null rds means the remote timestamp was missing or unparsable.
            if(rds!=null)
            {
                Date lds = DateHelper.parseAsTS(setting.timestamp);
                if(lds!=null)
                {
                    long rl = rds.getTime();
                    long ll = lds.getTime();
                    // Example: remote 10:00 and local 10:05 gives rl < ll, so the local copy wins.
                    // A live local value is kept and pushed again through save, while a locally
                    // deleted row yields def and the row is left unchanged.
                    if(rl<ll)
                    {
                        Log.d(TAG,"rx: remote timestamp is older, do not save locally, try to resave remotely");
                        if(!setting.deleted)
                        {
                            value = setting.value;
                            save(setting.key,value);
                        }
                        else
                        {
                            value = def;
                        }
                    }
                    else
                    {
                        // Equal timestamps count as the remote side winning, and any local
                        // deletion flag is cleared.
                        Log.d(TAG,"rx: remote timestamp is newer or equal, save locally");
                        setting.value = value;
                        setting.deleted = Boolean.FALSE;
                        setting.timestamp = timestamp;
                        setting.type = "accountproperty";
                        setting.syncronized = Boolean.TRUE;
                        session.update(setting);
                    }
                }
                else
                {
                    // A local row whose timestamp does not parse always yields to the remote value
                    // and timestamp.
                    setting.value = value;
                    setting.timestamp = timestamp;
                    setting.type = "accountproperty";
                    setting.syncronized = Boolean.TRUE;
                    setting.deleted = Boolean.FALSE;
                    session.update(setting);
                }
            }
            else
            {
                Log.d(TAG,"rx: remote timestamp problem: r: " + rds);
                // With no usable remote timestamp, a live row is marked deleted only when the
                // value equals def, which includes the case where the response had no value child.
                // Otherwise the row stays untouched and the remote value is still cached and
                // published.
                if(!setting.deleted && value.equals(def))
                {
                    setting.deleted = Boolean.TRUE;
                    session.update(setting);
                    cache.remove(key);
                }
            }
        }
        // Deleted rows stay out of the cache, but the value is still published below.
        if(!setting.deleted)
        {
            cache.put(key,new AccountProperty(key, value));
        }
        // A new property object is published, not the cached instance, with failed explicitly
        // false.
        AccountProperty prop = new AccountProperty(key, value);
        prop.failed = false;
        internalSubject.onNext(prop);
        return "ok";
    }

    /**
     * Deletes every Setting row regardless of type and does not touch the in-memory cache; any
     * exception is ignored.
     */
    public void clean()
    {
        Log.d(TAG,"deleting all settings from database");
        try
        {
            DaoSession session = DBHolder.getInstance().getDefSession();
            QueryBuilder<Setting> qb = session.getSettingDao().queryBuilder();
            // Entities already loaded in the DAO session stay attached after this bulk delete.
            qb.buildDelete().executeDeleteWithoutDetachingEntities();
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Removes the key from the cache at once, then marks the row deleted and unsynchronized with a
     * fresh timestamp. A later remote reconcile therefore sees the local deletion as newer.
     * Finally the delete is sent to the server once an account is ready.
     */
    public void delete(String key)
    {
        cache.remove(key);
        String timestamp = DateHelper.formatAsTS(new Date());
        try
        {
            DaoSession session = DBHolder.getInstance().getDefSession();
            QueryBuilder<Setting> qb = session.getSettingDao().queryBuilder();
            qb.where(
                SettingDao.Properties.Key.eq(key),
                SettingDao.Properties.Type.eq("accountproperty")
            );
            qb.limit(1);
            List<Setting> res = qb.list();
            // Without an existing row nothing is written locally, but the server request below is
            // still made.
            if(res.size()>0)
            {
                Setting setting = res.get(0);
                setting.deleted = Boolean.TRUE;
                setting.syncronized = Boolean.FALSE;
                setting.timestamp = timestamp;
                session.update(setting);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // filter plus take(1) waits for the first ready account from AccountSource and then
        // completes, so the request is sent once. The response is only logged, and failures are
        // ignored.
        ServiceLocator.getInstance().getService(AccountSource.class).getSubject().filter(account -> account.isReady).take(1L).subscribe(new Observer<Account>() {
            @Override
            public void onSubscribe(Disposable d)
            {

            }

            @Override
            public void onNext(Account acc)
            {
                UserCredentials credentials = AccountInfo.getInstance().getCredentials();
                HttpQueryBuilder qb = new HttpQueryBuilder();
                // Concatenating with "" turns a null user id or token into the text "null" rather
                // than throwing.
                qb.param("patient_id",credentials.getUserId() + "");
                qb.param("setting[key]",key);
                qb.param("patient[token]",credentials.getToken() + "");
                NetworkManager.createRequest()
                    .auth("patient")
                    .method("put")
                    .parameters(qb)
                    .praxisUrl("settings/delete_setting.xml")
                    .doNotLoadFromCacheOnFailure()
                    .useCallback(new NetworkManager.Callback() {
                        @Override
                        public void onResponse(String response)
                        {
                            Log.d(TAG,"got delete response: " + response);
                        }

                        @Override
                        public void onFailure(Exception ex)
                        {

                        }
                    }).perform();
            }

            @Override
            public void onError(Throwable e)
            {

            }

            @Override
            public void onComplete()
            {

            }
        });
    }

    /**
     * Listeners subscribe here to receive the results of query, queryRX and synchronize;
     * subscribing after a result was emitted misses it.
     */
    public PublishSubject<AccountProperty> getSubject()
    {
        return internalSubject;
    }

    /**
     * Shorthand for an empty default, no forced reload, and the cached value as fallback on
     * failure.
     */
    public void query(String key)
    {
        query(key,"");
    }

    /**
     * Rx variant whose returned stream emits only a status. It gives "ok_cached" for a cache hit,
     * or "ok" after the first ready account and a GET to settings.xml. The property itself arrives
     * only through the subject. Parallel calls each send their own request because runs is not
     * consulted. The cache-hit branch publishes at call time, while the remote branch does nothing
     * until the caller subscribes.
     */
    public Observable<String> queryRX(String key,String def, boolean forceReload, boolean useCached)
    {
        Log.d(TAG,"rx: starting query");
        // exists is captured at call time and later passed to handleQueryResponse as its contains
        // argument.
        boolean exists = cache.containsKey(key);
        if(!forceReload && !exists)
        {
            Log.d(TAG,"rx: requested key does not exists in cache, forcing to reload remotely");
            forceReload = true;
        }
        if(!forceReload)
        {
            Log.d(TAG, "rx: can be delivered locally");
            AccountProperty prop = cache.get(key);
            // prop can be null if delete removed the key between the containsKey check and this
            // get; the stream still reports ok_cached.
            if (prop != null)
            {
                prop.cached = true;
                internalSubject.onNext(prop);
            }
            return Observable.just("ok_cached");
        }
        else
        {
            return ServiceLocator.getInstance().getService(AccountSource.class).getSubject().filter(account -> account.isReady).take(1L).map(account -> {
                Log.d(TAG,"rx: got account, creating query");
                UserCredentials credentials = AccountInfo.getInstance().getCredentials();
                HttpQueryBuilder qb = new HttpQueryBuilder();
                qb.param("patient_id",credentials.getUserId() + "");
                qb.param("setting[key]",key);
                qb.param("patient[token]",credentials.getToken() + "");
                return qb;
            }).flatMap(builder -> {
                Log.d(TAG,"rx: starting network request");
                // The response goes to handleQueryResponse. A parsed XML error is handled there,
                // and the final map then returns "ok" without applying; any other node is
                // reconciled and published by applyRemoteSetting.
                return NetworkManager.createRequest()
                    .auth("patient")
                    .method("get")
                    .parameters(builder)
                    .praxisUrl("settings.xml")
                    .performAsObservable();
            }).map(response -> handleQueryResponse(useCached,exists,key,def,response)).map(node -> XMLHelper.responseError(node) != null ? "ok" : applyRemoteSetting(def,key,node));
        }
    }



    /**
     * Writes cache and database first, so readers see the new value at once, with syncronized
     * false and the current time as timestamp. The row is marked synchronized only when the server
     * answers. If the post fails, the sync loop later re-queries the key, and the timestamp
     * comparison in query decides which side wins.
     */
    public void save(String key,String value)
    {
        cache.put(key,new AccountProperty(key, value));
        String timestamp = DateHelper.formatAsTS(new Date());
        try
        {
            DaoSession session = DBHolder.getInstance().getDefSession();
            QueryBuilder<Setting> qb = session.getSettingDao().queryBuilder();
            qb.where(
                SettingDao.Properties.Key.eq(key),
                SettingDao.Properties.Type.eq("accountproperty")
            );
            qb.limit(1);
            List<Setting> res = qb.list();
            Setting setting;
            if(res.size()>0)
            {
                setting = res.get(0);
                setting.value = value;
                // The chained assignment clears both flags, which also undoes an earlier local
                // delete.
                setting.syncronized = setting.deleted = Boolean.FALSE;
                setting.timestamp = timestamp;
                session.update(setting);
            }
            else
            {
                setting = new Setting();
                setting.key = key;
                setting.value = value;
                setting.syncronized = Boolean.FALSE;
                setting.timestamp = timestamp;
                setting.type  = "accountproperty";
                session.insert(setting);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        ServiceLocator.getInstance().getService(AccountSource.class).getSubject().filter(account -> account.isReady).take(1L).subscribe(new Observer<Account>() {
            @Override
            public void onSubscribe(Disposable d)
            {

            }

            @Override
            public void onNext(Account acc)
            {
                UserCredentials credentials = AccountInfo.getInstance().getCredentials();

                HttpQueryBuilder qb = new HttpQueryBuilder();
                qb.param("setting[patient_id]",credentials.getUserId() + "");
                qb.param("setting[key]",key);
                qb.param("setting[value]",value);
                // The same timestamp as the database row is sent, so local and remote copies carry
                // one version.
                qb.param("setting[timestamp]", timestamp);
                qb.param("patient[token]",credentials.getToken() + "");
                NetworkManager.createRequest()
                    .auth("patient")
                    .method("post")
                    .parameters(qb)
                    .praxisUrl("settings.xml")
                    .doNotLoadFromCacheOnFailure()
                    .useCallback(new NetworkManager.Callback() {
                        @Override
                        public void onResponse(String response)
                        {
                            // Any response that reaches this callback marks the row synchronized;
                            // the body is only logged, not inspected.
                            Log.d(TAG,"got save response: " + response);
                            try
                            {
                                DaoSession session = DBHolder.getInstance().getDefSession();
                                QueryBuilder<Setting> qb = session.getSettingDao().queryBuilder();
                                qb.where(
                                    SettingDao.Properties.Key.eq(key),
                                    SettingDao.Properties.Type.eq("accountproperty")
                                );
                                qb.limit(1);
                                List<Setting> res = qb.list();
                                if(res.size()>0)
                                {
                                    Setting setting = res.get(0);
                                    setting.syncronized = Boolean.TRUE;
                                    session.update(setting);
                                }
                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }

                        // On failure the row stays unsynchronized, so the next sync tick retries
                        // it.
                        @Override
                        public void onFailure(Exception ex)
                        {

                        }
                    }).perform();
            }

            @Override
            public void onError(Throwable e)
            {

            }

            @Override
            public void onComplete()
            {

            }
        });
    }

    /**
     * Runs on each sync tick. It re-queries every unsynchronized, non-deleted row with a forced
     * reload and no cached fallback, passing the row's local value as the default. A network
     * failure then publishes that local value marked failed. Reconciliation itself happens in
     * query's response handler, and deleted unsynchronized rows are only logged.
     */
    public void synchronize()
    {
        Log.d(TAG,"try to sync");
        try
        {
            DaoSession session = DBHolder.getInstance().getDefSession();
            QueryBuilder<Setting> qb = session.getSettingDao().queryBuilder();
            qb.where(
                SettingDao.Properties.Syncronized.eq(false),
                SettingDao.Properties.Type.eq("accountproperty")
            );
            List<Setting> all = qb.list();
            for(Setting setting: all)
            {
                Log.d(TAG,"try to synchronize " + setting.key + " :: " + setting.value);
                if(!setting.deleted)
                {
                    Log.d(TAG,"is not deleted");
                    // runs keeps a second request for the same key from starting while one from an
                    // earlier tick is still in flight.
                    query(setting.key,setting.value,true,false);
                }
                else
                {
                    Log.d(TAG,"is deleted locally but can be present remotely");
                }

            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void query(String key,String def)
    {
        query(key,def,false);
    }

    /**
     * Same as the four-argument form with the cached value allowed as a fallback on network
     * failure.
     */
    public void query(String key,String def, boolean forceReload)
    {
        query(key,def,forceReload,true);
    }

    /**
     * Main callback-based lookup. A cache hit publishes at once. Otherwise at most one request per
     * key runs at a time, and its result is published on the subject, with failed set when
     * handling throws or the network fails.
     */
    public void query(String key,String def, boolean forceReload, boolean useCached)
    {
        boolean exists = cache.containsKey(key);
        if(!forceReload && !exists)
        {
            Log.d(TAG,"requested key does not exists in cache, forcing to reload remotely");
            forceReload = true;
        }
        // Here exists is always true whenever forceReload is false, because the check above forced
        // a reload for missing keys.
        if(!forceReload && exists)
        {
            Log.d(TAG,"can be delivered locally");
            AccountProperty prop = cache.get(key);
            if (prop != null)
            {
                prop.cached = true;
                internalSubject.onNext(prop);
            }
            return;
        }
        else
        {
            // Set.add returns false for a key already in flight, so a duplicate call returns and
            // relies on the first request's publication.
            if (!runs.add(key))
            {
                Log.d(TAG, "query for this key already runs, just wait for result." + runs);
                return;
            }

            ServiceLocator.getInstance().getService(AccountSource.class).getSubject().filter(account -> account.isReady).take(1L).subscribe(new Observer<Account>() {
                @Override
                public void onSubscribe(Disposable d)
                {

                }

                @Override
                public void onNext(Account account)
                {
                    UserCredentials credentials = AccountInfo.getInstance().getCredentials();

                    HttpQueryBuilder qb = new HttpQueryBuilder();
                    qb.param("patient_id", credentials.getUserId() + "");
                    qb.param("setting[key]", key);
                    qb.param("patient[token]", credentials.getToken() + "");
                    NetworkManager.createRequest()
                            .auth("patient")
                            .method("get")
                            .parameters(qb)
                            .praxisUrl("settings.xml")
                            .doNotLoadFromCacheOnFailure()
                            .useCallback(new NetworkManager.Callback() {
                                @Override
                                public void onResponse(String response)
                                {
                                    Log.d(TAG,"got response: " + response);
                                    // value starts as def and stays def unless the response
                                    // carries a value child.
                                    String value = def;

                                    XmlNode node = XmlNode.parseString(response);
                                    // failed stays true if anything in the try throws, e.g. a
                                    // database error; the published value is then whatever had
                                    // been set before the throw.
                                    boolean failed = true;
                                    try
                                    {
                                        XmlNode val = node.findChild("value");
                                        if (val != null)
                                        {
                                            value = val.text;
                                            Log.d(TAG,"got remote value: " + value);
                                        }
                                        String timestamp = "";
                                        XmlNode ts = node.findChild("timestamp");
                                        if (ts != null)
                                        {
                                            timestamp = ts.text;
                                            Log.d(TAG,"got remote timestamp: " + timestamp);
                                        }

                                        // The same timestamp reconciliation as applyRemoteSetting,
                                        // except that publication happens after the try so it also
                                        // covers failures.
                                        DaoSession session = DBHolder.getInstance().getDefSession();
                                        QueryBuilder<Setting> qb = session.getSettingDao().queryBuilder();
                                        qb.where(
                                            SettingDao.Properties.Key.eq(key),
                                            SettingDao.Properties.Type.eq("accountproperty")
                                        );
                                        qb.limit(1);
                                        List<Setting> res = qb.list();
                                        Setting setting;
                                        if (res.size() == 0)
                                        {
                                            setting = new Setting();
                                            setting.key = key;
                                            setting.value = value;
                                            setting.timestamp = timestamp;
                                            setting.deleted = Boolean.FALSE;
                                            setting.type = "accountproperty";
                                            session.insert(setting);
                                        } else
                                        {
                                            Log.d(TAG,"compare local and remote versions");
                                            setting = res.get(0);
                                            Date rds = DateHelper.parseAsTS(timestamp);
                                            if(rds!=null)
                                            {
                                                Date lds = DateHelper.parseAsTS(setting.timestamp);
                                                if (lds != null)
                                                {
                                                    long rl = rds.getTime();
                                                    long ll = lds.getTime();
                                                    if (rl < ll)
                                                    {
                                                        Log.d(TAG,"remote timestamp is older, do not save locally, try to resave remotely");
                                                        if (!setting.deleted)
                                                        {
                                                            value = setting.value;
                                                            // save updates the cache and row and posts the local
                                                            // value again, so the older remote copy gets
                                                            // overwritten.
                                                            save(setting.key, value);
                                                        } else
                                                        {
                                                            value = def;
                                                        }
                                                    } else
                                                    {
                                                        Log.d(TAG,"remote timestamp is newer or equal, save locally");
                                                        setting.value = value;
                                                        setting.deleted = Boolean.FALSE;
                                                        setting.timestamp = timestamp;
                                                        setting.type = "accountproperty";
                                                        setting.syncronized = Boolean.TRUE;
                                                        session.update(setting);
                                                    }
                                                }
                                                else
                                                {
                                                    setting.value = value;
                                                    setting.timestamp = timestamp;
                                                    setting.type = "accountproperty";
                                                    setting.syncronized = Boolean.TRUE;
                                                    setting.deleted = Boolean.FALSE;
                                                    session.update(setting);
                                                }
                                            }
                                            else
                                            {
                                                Log.d(TAG,"remote timestamp problem: r: " + rds);
                                                // A missing remote timestamp together with a value
                                                // equal to def marks a live row deleted; any other
                                                // value is cached unchanged below.
                                                if(!setting.deleted && value.equals(def))
                                                {
                                                    setting.deleted = Boolean.TRUE;
                                                    session.update(setting);
                                                    cache.remove(key);
                                                }
                                            }
                                        }
                                        if(!setting.deleted)
                                        {
                                            cache.put(key, new AccountProperty(key, value));
                                        }
                                        failed = false;
                                    }
                                    catch (final Exception ex)
                                    {
                                        // The exception message is reported as the analytics event
                                        // error_fetch_account_property.
                                        Bundle bundle = new Bundle();
                                        bundle.putString("message", ex.getMessage());
                                        ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("error_fetch_account_property", bundle);
                                    }

                                    // runs is cleared before publishing, so a subscriber reacting
                                    // to the result can start a new query for the same key.
                                    runs.remove(key);
                                    AccountProperty prop = new AccountProperty(key, value);
                                    prop.failed = failed;
                                    internalSubject.onNext(prop);
                                }

                                @Override
                                public void onFailure(Exception ex)
                                {
                                    // Network failure. A value that was cached when the query
                                    // started and is still cached is republished as cached. Otherwise the default is
                                    // published as failed and cached.
                                    if (useCached && exists && cache.containsKey(key))
                                    {
                                        AccountProperty prop = cache.get(key);
                                        prop.cached = true;
                                        internalSubject.onNext(prop);
                                    } else
                                    {
                                        AccountProperty prop = new AccountProperty(key, def);
                                        prop.failed = true;
                                        internalSubject.onNext(prop);
                                        cache.put(key, prop);
                                    }
                                    // Clearing runs on failure too lets the next sync tick or
                                    // caller retry the key.
                                    runs.remove(key);
                                }
                            }).perform();
                }

                @Override
                public void onError(Throwable e)
                {

                }

                @Override
                public void onComplete()
                {

                }
            });
        }
    }
}
