/*
 * Builds services on demand for the ServiceLocator. createService compares the requested class
 * against a fixed list by identity and returns a new instance of the match. FirebaseService,
 * ReachabilityMonitor and PasswordStorageHelper receive the current Application, and the rest take
 * no arguments. Any class not in the list yields null. MyApplication.onCreate installs this
 * factory before it looks up any service.
 */
package com.elbetec.praxis_app;

import android.app.Application;
import android.util.Log;

import com.elbetec.praxis_app.account.AccountPropertiesSource;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.chat.ChatSource;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.PasswordStorageHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.network.ReachabilityMonitor;

public class MyServiceFactory implements ServiceLocator.ServiceFactory {

    private static final String TAG = "app:";

    /**
     * Returns null when AppHelper throws, in which case the context-taking services are
     * constructed with null.
     */
    private Application getApp() {
        try {
            return AppHelper.getCurrentApplication();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public <T> T createService(Class<T> clazz) {
        Log.d(TAG, "creating service: " + clazz.getName());
        // Matches exact classes only, so subclasses are not served. Each unchecked cast holds
        // because every branch builds exactly the class it tested.
        if (clazz == AccountSource.class)
            return (T) new AccountSource();
        if (clazz == ReachabilityMonitor.class)
            return (T) new ReachabilityMonitor(this.getApp());
        if (clazz == FirebaseService.class)
            return (T) new FirebaseService(this.getApp());
        if (clazz == PasswordStorageHelper.class)
            return (T) new PasswordStorageHelper(this.getApp());
        if (clazz == AccountPropertiesSource.class)
            return (T) new AccountPropertiesSource();
        if (clazz == KeystoreService.class)
            return (T) new KeystoreService();
        if (clazz == MessageSource.class)
            return (T) new MessageSource();
        if (clazz == AppMessageService.class)
            return (T) new AppMessageService();
        if (clazz == LogbookSource.class)
            return (T) new LogbookSource();
        if (clazz == ChatSource.class)
            return (T) new ChatSource();
        if (clazz == NetworkingService.class)
            return (T) new NetworkingService();
        if (clazz == CryptoService.class)
            return (T) new CryptoService();
        if (clazz == StudiesService.class)
            return (T) new StudiesService();
        // Reached for every class not listed above.
        return null;
    }

}
