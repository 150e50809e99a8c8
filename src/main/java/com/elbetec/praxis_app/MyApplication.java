/*
 * Bootstraps the app's shared services when the process starts and tracks whether its UI is in the
 * foreground. onCreate assigns the static instance, loads translations, installs MyServiceFactory
 * into the ServiceLocator before the first getService call, routes RxJava errors to logging,
 * subscribes to AppMessageService events and sets up two timers. onActivityResumed turns the
 * foreground flag on and onTrimMemory(TRIM_MEMORY_UI_HIDDEN) turns it off. That flag decides
 * whether screen on/off messages start or stop NewsScheduler, and whether the periodic sync
 * subscription is live. clear() wipes preferences, the doctor provider, the located data services
 * and the cached account on the way to a logged-out state.
 */
package com.elbetec.praxis_app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.elbetec.praxis_app.account.AccountPropertiesSource;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.chat.ChatSource;
import com.elbetec.praxis_app.core.alarmmanager.SchedulerManagerFactory;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.firebase.GcmManager;
import com.elbetec.praxis_app.core.listeners.ScreenListener;
import com.elbetec.praxis_app.core.managers.NewsScheduler;
import com.elbetec.praxis_app.doctors.providers.DoctorListProvider;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.Utils;
import com.elbetec.praxis_app.videochat.server.OVSService;

import de.elbetec.libs.common.DisposableBag;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.file.FileUtils;
import de.elbetec.libs.common.localization.TranslationManager;
import de.elbetec.libs.common.network.ReachabilityMonitor;

import com.facebook.soloader.SoLoader;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * Provides access to the APP instance, shared data and services.
 */

public class MyApplication extends Application implements ComponentCallbacks2, Application.ActivityLifecycleCallbacks  {
    public static final boolean DEBUG = BuildConfig.DEBUG;
    private static final String TAG = "app:";
    @Deprecated private OVSService ovsservice;
    @Deprecated private Account account;
    @Deprecated public TherapyFeed therapyfeed;
    @Deprecated public static MyApplication instance;
    /**
     * True from the first resumed activity until the UI-hidden trim callback. handleAppMessage
     * reads it so that screen on/off events only touch NewsScheduler while the app is visible.
     */
    private Boolean appInForeground;
    /**
     * Holds the live subscription to updatedInfosObservable so that onTrimMemory and the next
     * onActivityResumed can end it.
     */
    private Disposable updatedInfosDisposable;
    /**
     * Built once in onCreate but not subscribed there. It is cold, so each subscribe starts a
     * fresh interval timer.
     */
    private Observable<Long> updatedInfosObservable;
    public Boolean isChatVisible = false;
    /**
     * Collects subscriptions that live as long as the application. The 60-second watcher logs its
     * size and prunes entries that are already disposed.
     */
    public  DisposableBag disposables = new DisposableBag();

    public MyApplication() {
        this.appInForeground = false;
    }


    /**
     * Preferences are cleared first, then the doctor provider, then each service fetched from the
     * ServiceLocator. Nulling the account last makes the next getLastAccountVersion build a fresh
     * Account.
     */
    public void clear() {
        Log.d("app:", "in clear");

        // clear shared pref
        FileUtils.getDefaultPreferences().edit().clear().apply();

        // clear doctor provider
        DoctorListProvider.getInstance().clear();

        // clear shared services
        ServiceLocator.getInstance().getService(MessageSource.class).clean();
        ChatSource chatSource = ServiceLocator.getInstance().getService(ChatSource.class);
        chatSource.clean();
        LogbookSource logBookService = ServiceLocator.getInstance().getService(LogbookSource.class);
        logBookService.clean();
        TeleMedOVSService.cleanOVSLogbook();

        KeystoreService keystoreService = ServiceLocator.getInstance().getService(KeystoreService.class);
        keystoreService.clean();
        AccountPropertiesSource propertiesSource = ServiceLocator.getInstance().getService(AccountPropertiesSource.class);
        propertiesSource.clean();

        StudiesService studiesService = ServiceLocator.getInstance().getService(StudiesService.class);
        studiesService.clean();

        AccountSource accountService = ServiceLocator.getInstance().getService(AccountSource.class);
        accountService.clean();
        // clear cached fields
        instance.therapyfeed = null;
        this.account = null;
    }

    @Deprecated
    public static Context getAppContext() {
        // Throws NullPointerException if called before onCreate has assigned instance.
        return instance.getApplicationContext();
    }

    /**
     * Lazily creates one OVSService per application object and reuses it on later calls.
     */
    public OVSService getOVSService() {
        if(ovsservice == null)
            ovsservice = new OVSService();
        return ovsservice;
    }

    @Deprecated
    public Account getAccount() {
        // Returns the cached Account and first asks it to reload remotely when its isReady flag is
        // false.
        Account account = getLastAccountVersion();
        if(!account.isReady) {
            account.forceReloadRemotely();
        }
        return account;
    }

    @Deprecated
    public Account getLastAccountVersion() {
        // Builds an empty Account on first use and again after clear() or setAccount(null) has
        // nulled the field.
        if(account == null)
            account = new Account();
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Applies the policies immediately, then once more from a message posted to the front of the
     * current thread's looper queue.
     */
    private void enableStrictMode() {
        doEnableStrictMode();
        new Handler().postAtFrontOfQueue(() -> runStrictModeSetup());
    }

    private void runStrictModeSetup() {
        doEnableStrictMode();
    }

    private void doEnableStrictMode() {
        // The thread policy flags network access on the calling thread and the VM policy flags
        // every detectable violation. Both only log and never crash.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectNetwork()
                .penaltyLog()
                .build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());
    }

    /**
     * Dispatches on the event's type string. "account" with "logged_in" forces a message reload.
     * "screen_backlight" with "on" starts NewsScheduler only if the app is in the foreground and
     * the scheduler is idle; any other backlight message stops it under the mirror conditions.
     * Example: the screen turns off while in the background, so appInForeground is false and
     * nothing happens, because onTrimMemory already stopped the scheduler.
     */
    private void handleAppMessage(AppMessageEvent appMessageEvent) {

        if (appMessageEvent.type.equals("account")) {
            if (appMessageEvent.message.equals("logged_in")) {
                MessageSource messageService = ServiceLocator.getInstance().getService(MessageSource.class);
                messageService.forceReloadRemotely(true);
            }
        }

        if (appMessageEvent.type.equals("screen_backlight")) {
            Log.d(TAG, "is service running: " + NewsScheduler.isRunning());
            if (appMessageEvent.message.equals("on")) {
                if (appInForeground && !NewsScheduler.isRunning()) {
                    Log.d(TAG, "starting service");
                    NewsScheduler.start();
                }
            } else {
                if (appInForeground && NewsScheduler.isRunning()) {
                    Log.d(TAG, "stopping service");
                    NewsScheduler.stop();
                }
            }
        }
    }

    /**
     * Scans the running processes for an entry whose pid equals this process's pid and returns its
     * name, or "" when none matches.
     */
    private String getCurProcessName() {
        Context context = getApplicationContext();
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo processInfo : ((ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE)).getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return "";
    }

    //region Permission checker
    public Boolean isPermitted(String[] permissions) {

        // Returns false at the first permission that is not granted. An empty array yields true.
        for (String str: permissions) {
            if(androidx.core.content.ContextCompat.checkSelfPermission(this, str) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        //region Set foreground flag
        if (!appInForeground) {
            Log.d(TAG, "app goes to foreground");
            appInForeground = true;
            if (!NewsScheduler.isRunning()) {
                NewsScheduler.start();
            }
            // Disposes any earlier subscription before subscribing again so that only one sync
            // timer runs. The new one restarts its 15-second initial delay.
            if (updatedInfosDisposable != null && !updatedInfosDisposable.isDisposed()) {
                updatedInfosDisposable.dispose();
            }
            if (updatedInfosObservable != null) {

                updatedInfosDisposable = updatedInfosObservable.subscribe();
            }
        }
    }

    @Override
    public void onCreate() {

        // Assigned before super.onCreate so that getAppContext and code reaching the instance work
        // for the rest of startup.
        instance = this;

        super.onCreate();
        Log.d(TAG, "MyApp create");


        Utils.loadTranslationsFromStringResources(getApplicationContext());
        // String resources load first. Then the chat_de and custom_de files under translations/
        // are loaded for the "de" locale.
        String lang = "de";
        List<String> xmlLocales = new ArrayList<String>();
        xmlLocales.add("chat_de");
        xmlLocales.add("custom_de");
        for (String file : xmlLocales) {
            String filename = "translations/" + file + ".xml";
            TranslationManager.getInstance().loadLocale(lang, filename, getApplicationContext());
        }

        // set up the common libs here
        ServiceLocator.getInstance().serviceFactory = new MyServiceFactory();

        // Depends on MyServiceFactory already being set on the ServiceLocator, since that factory
        // builds FirebaseService with the current Application.
        FirebaseService firebaseService = ServiceLocator.getInstance().getService(FirebaseService.class);
        firebaseService.init(this.getApplicationContext());

        final LogbookSource logBookService = ServiceLocator.getInstance().getService(LogbookSource.class);

        ReachabilityMonitor reachabilityMonitor = ServiceLocator.getInstance().getService(ReachabilityMonitor.class);
        // take(1) logs only the first reported network state and then completes.
        Disposable networkDisposable = reachabilityMonitor.getState().take(1).subscribe((state) -> {
            Log.d(TAG, "first network status: "+ state.getStatus());
        });

        disposables.add(networkDisposable);

        // Process-wide handler for RxJava errors that cannot be delivered. A non-null error is
        // logged and sent to Firebase as "uncaught_rx_error", with "message is null" when it has
        // no message.
        RxJavaPlugins.setErrorHandler((Throwable rxError) -> {
            if(rxError != null) {
                String rxErrorMessage = rxError.getMessage() != null ? rxError.getMessage() : "message is null";
                FirebaseService firebaseService2 =  ServiceLocator.getInstance().getService(FirebaseService.class);
                firebaseService2.logEvent("uncaught_rx_error", "message", rxErrorMessage);
                Log.e("app", "got uncaught rx error: " + rxErrorMessage);
            }
        });

        // Prepares SoLoader to load the app's bundled native libraries; false turns off native
        // exopackage mode.
        SoLoader.init(this, false);

        // register app messages
        AppMessageService appMessageService = ServiceLocator.getInstance().getService(AppMessageService.class);
        Observable<AppMessageEvent> appMessageObservable = appMessageService.getSubject();
        // An upstream error is replaced by one substitute event of type "account", after which the
        // stream completes. The empty error consumer ignores anything that reaches it.
        Disposable disposable = appMessageObservable
                .onErrorReturn(error -> {
                    return new AppMessageEvent("nope").type("account");
                })
                .subscribe(appMessageEvent -> handleAppMessage(appMessageEvent), throwable -> {
                });
        disposables.add(disposable);


        // register screen listener
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // SCREEN_ON and SCREEN_OFF broadcasts only reach receivers registered at runtime, so
        // ScreenListener is registered here rather than in the manifest.
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new ScreenListener(), filter);

        // register activity lifecycle callbacks
        registerActivityLifecycleCallbacks(this);

        // load the icon font from the assets
        com.shamanland.fonticon.FontIconTypefaceHolder.init(getAssets(), "themes/fonts/MaterialIcons-Regular.ttf");

        // enable scheduler manager
        SchedulerManagerFactory.getInstance().getSchedulerManager(this).restartAll();

        GcmManager gcmManager = GcmManager.getInstance();
        // Resets the flag on every process start, so the registration counts as not yet sent to
        // the server.
        gcmManager.storeRegistrationIsSentToServer(false);


        TimeUnit timeUnit = TimeUnit.SECONDS;
        // Ticks at 10 s and then every 60 s (10, 70, 130 s, and so on). Each tick logs the bag
        // size and removes disposed entries.
        Disposable disposableWatcher = Observable.interval(10L, 60L, timeUnit)

                .subscribeOn(Schedulers.computation())
                .onErrorResumeNext((error) -> {
                    Log.d("Disposables", "got some error");
                    return Observable.just(100L);
                })
                .subscribe(tick-> logDisposablesTick(tick), error-> {
                    Log.d("Disposables", "error in watcher: " + error.getMessage());
                    error.printStackTrace();
                }, () -> Log.d("Disposables", "watcher finished"));
                disposables.add(disposableWatcher);


        // Each subscription calls AppMessageService.sync on the io scheduler at 15, 75, 135 s, and
        // so on. It runs only between onActivityResumed and the UI-hidden trim.
        updatedInfosObservable = Observable.interval(15L, 60L, timeUnit)

                .observeOn(Schedulers.io())
                .doOnNext( aLong -> {
                    AppMessageService msgService = ServiceLocator.getInstance().getService(AppMessageService.class);
                    msgService.sync();
                });


        // Runs only on API level 24 exactly.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.N){
            initializeSSLContext(getApplicationContext());
        }
    }

    private void initializeSSLContext(Context mContext){
        try {
            SSLContext.getInstance("TLSv1.2");
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            // Asks Google Play services to update the security provider. Both failure types are
            // printed and startup continues.
            ProviderInstaller.installIfNeeded(mContext);
            Log.d("ssl:", "context installed");
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    private void logDisposablesTick(Long tick) {
        // The logged count is taken before pruning, so it still includes disposed entries.
        Log.d("Disposables", "Tick! elements: " + this.disposables.size());
        this.disposables.removeDisposed();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Empty
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI is hidden, so it marks the move
        // to the background; other levels only reach super.
        super.onTrimMemory(level);

        //Currently we only track when app goes to background
        if (appInForeground && level == TRIM_MEMORY_UI_HIDDEN) {
            Log.d(TAG, "app goes to background");
            // Clearing the flag here lets the next onActivityResumed restart NewsScheduler and the
            // sync subscription.
            appInForeground = false;
            NewsScheduler.stop();

            if (updatedInfosDisposable != null && !updatedInfosDisposable.isDisposed()) {
                updatedInfosDisposable.dispose();
            }
        }
    }

}
