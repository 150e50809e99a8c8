/*
 * Builds a per-session DAO for each of the seven entities from the master's shared config map.
 * Every config is cloned and then given the requested identity scope, so each session keeps its
 * own entity cache apart from the master and from other sessions. The finished DAOs are registered
 * by entity class so generic session calls can find the DAO for an object. clear() empties all
 * seven caches at once.
 */
package com.elbetec.praxis_app.core.database;

import com.elbetec.praxis_app.account.model.Setting;
import com.elbetec.praxis_app.account.model.SharedKey;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.news.model.NewsItem;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds one DAO per entity, each built from the master's config map for a single IdentityScopeType.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Kept as fields after the DAOs are built because they own the identity scopes that clear()
     * empties.
     */
    private final DaoConfig settingDaoConfig;
    private final DaoConfig sharedKeyDaoConfig;
    private final DaoConfig chatDaoConfig;
    private final DaoConfig cryptoKeyBundleDaoConfig;
    private final DaoConfig eventDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig newsItemDaoConfig;

    private final SettingDao settingDao;
    private final SharedKeyDao sharedKeyDao;
    private final ChatDao chatDao;
    private final CryptoKeyBundleDao cryptoKeyBundleDao;
    private final EventDao eventDao;
    private final MessageDao messageDao;
    private final NewsItemDao newsItemDao;

    public DaoSession(org.greenrobot.greendao.database.Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
                          daoConfigMap) {
        super(db);

        // get() returns null for a DAO class the master did not register, and calling clone() on
        // it throws NullPointerException. initIdentityScope(type) is applied to the clone, not to
        // the map entry.
        settingDaoConfig = daoConfigMap.get(SettingDao.class).clone();
        settingDaoConfig.initIdentityScope(type);

        sharedKeyDaoConfig = daoConfigMap.get(SharedKeyDao.class).clone();
        sharedKeyDaoConfig.initIdentityScope(type);

        chatDaoConfig = daoConfigMap.get(ChatDao.class).clone();
        chatDaoConfig.initIdentityScope(type);

        cryptoKeyBundleDaoConfig = daoConfigMap.get(CryptoKeyBundleDao.class).clone();
        cryptoKeyBundleDaoConfig.initIdentityScope(type);

        eventDaoConfig = daoConfigMap.get(EventDao.class).clone();
        eventDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        newsItemDaoConfig = daoConfigMap.get(NewsItemDao.class).clone();
        newsItemDaoConfig.initIdentityScope(type);

        // AbstractDao takes its identity scope from the config when it is constructed, so every
        // initIdentityScope call above must come before these lines or the DAOs would run without
        // a cache.
        settingDao = new SettingDao(settingDaoConfig, this);
        sharedKeyDao = new SharedKeyDao(sharedKeyDaoConfig, this);
        chatDao = new ChatDao(chatDaoConfig, this);
        cryptoKeyBundleDao = new CryptoKeyBundleDao(cryptoKeyBundleDaoConfig, this);
        eventDao = new EventDao(eventDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        newsItemDao = new NewsItemDao(newsItemDaoConfig, this);

        // Maps each entity class to its DAO so inherited session methods such as insert(entity) or
        // load(Class, key) can pick the DAO from the object's class; an entity class missing here
        // cannot be used through those methods.
        registerDao(Setting.class, settingDao);
        registerDao(SharedKey.class, sharedKeyDao);
        registerDao(Chat.class, chatDao);
        registerDao(CryptoKeyBundle.class, cryptoKeyBundleDao);
        registerDao(Event.class, eventDao);
        registerDao(Message.class, messageDao);
        registerDao(NewsItem.class, newsItemDao);
    }
    
    /**
     * Calls clearIdentityScope() on every session config. A DAO added to the session needs its
     * config added here too.
     */
    public void clear() {
        // Empties the cache of each entity type; objects already handed out stay usable, but later
        // loads build fresh instances from the rows instead of returning cached ones.
        settingDaoConfig.clearIdentityScope();
        sharedKeyDaoConfig.clearIdentityScope();
        chatDaoConfig.clearIdentityScope();
        cryptoKeyBundleDaoConfig.clearIdentityScope();
        eventDaoConfig.clearIdentityScope();
        messageDaoConfig.clearIdentityScope();
        newsItemDaoConfig.clearIdentityScope();
    }

    /**
     * The same DAO instance is returned on every call for the life of the session.
     */
    public SettingDao getSettingDao() {
        return settingDao;
    }

    public SharedKeyDao getSharedKeyDao() {
        return sharedKeyDao;
    }

    public ChatDao getChatDao() {
        return chatDao;
    }

    public CryptoKeyBundleDao getCryptoKeyBundleDao() {
        return cryptoKeyBundleDao;
    }

    public EventDao getEventDao() {
        return eventDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public NewsItemDao getNewsItemDao() {
        return newsItemDao;
    }

}
