/*
 * Hosts the app's main tabbed screen: onCreate builds a Yoga layout tree of toolbar, tab strip and
 * ViewPager, fills the pager from DefaultTabsProvider through PageViewAdapter, and can jump to a
 * tab named in the launch intent. After creation two message streams drive it. Account events,
 * handled on the main thread, refilter the tabs, ask for a login password or restart the app after
 * deletion. Keystore events open key popups, deferring one to onResume through
 * needToDisplayJustCreatedPopup when the screen is not resumed. A reachability stream asks for the
 * remote key status about once a minute while the server is reachable, and all subscriptions are
 * disposed in onDestroy.
 */
package com.elbetec.praxis_app.core.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.facebook.yoga.android.YogaLayout;
import com.google.android.material.tabs.TabLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.adapters.DefaultTabsProvider;
import com.elbetec.praxis_app.core.adapters.PageViewAdapter;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.settings.activities.SettingsSetPasswordActivity;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.NotificationBuilder;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.ThemeManager;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.file.FileUtils;
import de.elbetec.libs.common.network.ReachabilityMonitor;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TabActivity extends ToolbarActivity {

    /**
     * Holds the keystore and reachability subscriptions made in setupKeystoreEvents; it is
     * disposed, not just cleared, in onDestroy, and is separate from the inherited disposables.
     */
    private CompositeDisposable disposeBag = new CompositeDisposable();

    PageViewAdapter pageViewAdapter;
    public ViewPager pager;
    TabLayout tabLayout;

    /**
     * Supplies the tab fragments; calling filter() and then notifyDataSetChanged on the adapter is
     * how the visible tab set is refreshed.
     */
    private DefaultTabsProvider tabs_provider;
    private Disposable accountListener;
    protected static final String TAG = "tab:";
    /**
     * Set once the key-missing popup has opened and never reset, so repeated CANNOTDECRYPT events
     * open it at most once per activity instance.
     */
    private boolean keyMissingPopupAlreadyDisplayed = false;
    /**
     * Set when a just-created key event arrives while the screen is not resumed; onResume shows
     * the popup and resets it.
     */
    private boolean needToDisplayJustCreatedPopup = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide up button on toolbar
        toolbar.setDisplayHomeAsUpEnabled(false);
        // set title
        toolbar.setTitle(AppHelper.getString("app_name"));// set height
        toolbar.setHeight(DisplayUtils.dpToPxInt(44));

        // setup pager and tab provider
        tabs_provider = new DefaultTabsProvider();

        tabLayout = new TabLayout(this);
        // Mode 0 is TabLayout's scrollable mode, and -1 as an ARGB int is opaque white for the
        // indicator, matching the white tab text.
        tabLayout.setTabMode(0);
        tabLayout.setSelectedTabIndicatorColor(-1);
        // white text for all tab states
        tabLayout.setTabTextColors(ColorStateList.valueOf(Color.WHITE));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tabLayout.setElevation(DisplayUtils.dpToPxInt(4));
        }
        ThemeManager.getInstance2().applyStyle(tabLayout, ".darkBar");
        LayoutNode tabLayoutNode = new LayoutNode(tabLayout);
        root.appendChild(tabLayoutNode);

        tabLayoutNode.setHeight(DisplayUtils.dpToPxInt(38));

        pager = new ViewPager(this);
        // Keeps up to ten pages on each side of the current one alive, so switching tabs within
        // that distance does not destroy them.
        pager.setOffscreenPageLimit(10);
        // -- set margin between pages
        pager.setPageMargin(20);
        // A fixed view id lets the pager's state be saved and restored with the activity.
        this.pager.setId(122);

        LayoutNode pagerNode = new LayoutNode(pager);
        root.appendChild(pagerNode);
        // Flex 1 gives the pager all the height left below the 44 dp toolbar and the 38 dp tab
        // strip.
        pagerNode.setFlex(1f);


        this.pageViewAdapter = new PageViewAdapter(tabs_provider, getSupportFragmentManager());
        this.pager.setAdapter(this.pageViewAdapter);

        // Builds one tab per adapter page and keeps tab selection and swipe position in step.
        this.tabLayout.setupWithViewPager(pager);

        // if any tab is set in extras and is available, we switch to it
        final String tab_to_select = getIntent().getStringExtra("tab_to_open");
        Log.d(TAG, "tab_to_select: " + tab_to_select);


        // The delayed lookup runs only after onCreate has returned, so it sees the tab list
        // already filtered below when the account is ready; an unknown tag leaves the pager on its
        // first page.
        if (tab_to_select != null) {
            // select the tab after a short delay
            pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // find target tab
                    Fragment target_fragment = pageViewAdapter.tabsProvider.getFragmentByTag(tab_to_select);
                    if (target_fragment != null) {
                        // getFragmentPosition answers in the pager's codes (-1: unchanged) and keeps
                        // the fragment's visible position in pos
                        pageViewAdapter.tabsProvider.getFragmentPosition(target_fragment);
                        // pos is read only after that call, because the call is what updates it;
                        // the fragment is cast to TabFragment to reach the field.
                        pager.setCurrentItem((int) ((TabFragment) target_fragment).pos);
                    }
                }
            }, 200);

            // and clear all notifications
            if (getIntent().getBooleanExtra("clear_notifications", false) == true) {
                NotificationBuilder.getInstance().clearMessages();
            }
        }



        Log.d(TAG, "registering to events in Tabs");

        Account account = MyApplication.instance.getAccount();
        // When the account is not ready yet nothing is filtered here; a later account_reloaded
        // event does the filtering in handleAccountEvent.
        if (account.isReady) {
            // Filtering must come before notifyDataSetChanged so the pager re-reads the updated
            // tab set.
            tabs_provider.filter();
            pageViewAdapter.notifyDataSetChanged();

            if (account.isPasswordSet == false) {
                checkIfCreateLoginNeeded();
            }

        }

        // observeOn moves handling to the main thread, since handleAccountEvent touches the pager
        // and starts activities; this subscription lives in its own field and is disposed in
        // onDestroy.
        accountListener =  ServiceLocator.getInstance().getService(AppMessageService.class).getSubject().observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (AppMessageEvent nextdata) -> {
                            handleAccountEvent(nextdata);
                        },
                        (Throwable throwable) -> {
                            Log.d(TAG, "some error by app messages: " + throwable.getMessage());
                        },
                        () -> {
                            Log.d(TAG, "account properties listener finished");
                        }
                );

        setupKeystoreEvents();
        attachLayoutListeners();

        // -1 is MATCH_PARENT, so the Yoga root fills the window; the global layout listener
        // attached just before then reports its size to onFirstLayoutPass.
        addContentView(root.view, new YogaLayout.LayoutParams(-1, -1));

    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "UNregistering in Tabs");
        // Stops keystore and reachability callbacks so they no longer reach this activity once it
        // is destroyed.
        disposeBag.dispose();
        if (this.accountListener != null && !this.accountListener.isDisposed()) {
            this.accountListener.dispose();
        }

        super.onDestroy();
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        // ToolbarActivity's global layout listener calls this once with the content view's size
        // and records that size, so the same pass does not also call onLayoutChange.
        super.onFirstLayoutPass(width, height);
        // initially response to the first calculated size
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        // Called whenever the content width or height differs from the last recorded values; the
        // whole tree is recomputed for the new size.
        super.onLayoutChange(width, height);

        root.calculateLayout(width, height);
        root.apply();
    }


    /**
     * Only messages of type account are handled; any other type or message is ignored.
     */
    private void handleAccountEvent(AppMessageEvent data) {
        if (data.type.equals("account")) {
            if (data.message.equals("account_deleted")) {
                // account was detelted, we need to clear out and reopen application
                MyApplication.instance.clear();

                Intent intent = new Intent(this, LaunchActivityII.class);
                // NEW_TASK with CLEAR_TASK removes every activity in the current task, this one
                // included, so LaunchActivityII becomes the only screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |  Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else if(data.message.equals("account_reloaded")) {
                Account account = MyApplication.instance.getAccount();
                // A reload of an account that is not ready changes nothing.
                if (account.isReady) {
                    // -- if password not set, ask if to create password
                    if (account.isPasswordSet == false) {
                        checkIfCreateLoginNeeded();
                    }

                    // -- filter tabs in case of anything changed
                    tabs_provider.filter();
                    pageViewAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    protected void onPause() {
        Log.d(TAG, "on pause");

        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        Log.d(TAG, "on resume: " + disposeBag.size());

        // A just-created key popup that arrived while the screen was not resumed is shown here,
        // then the flag is reset so it appears once.
        if (this.needToDisplayJustCreatedPopup) {
            showJustCreatedKeyPopup();
            this.needToDisplayJustCreatedPopup = false;
        }
    }

    /**
     * Opens SettingsSetPasswordActivity unless the stored dateSetPasswordQuestion is under seven
     * days old; when parsing yields null, it asks at once.
     */
    private void checkIfCreateLoginNeeded() {
        // check if was already asked
        String skip_set_password_date = FileUtils.getDefaultPreferences().getString("dateSetPasswordQuestion", "");
        Date date = DateHelper.parse(skip_set_password_date, "dd.MM.yyyy HH:mm:ss", Locale.GERMANY, null);
        if (date != null) {
            // have previous date
            Date now = new Date();
            Log.d(TAG, "there is date: "  + date + " now is: " + now);
            long diff = DateHelper.getDateDiff(date, now, TimeUnit.DAYS);
            Log.d(TAG, "diff is "  + diff + " days");
            // diff > 6 means seven or more whole days: a question stored six days ago gives 6 and
            // is not repeated, while one stored seven days ago gives 7 and opens the password
            // screen again.
            if (diff > 6) {
                // we need to ask again
                startActivity(new Intent(this, SettingsSetPasswordActivity.class));
            }
        } else {
           // no previous date, ask
            Log.d(TAG, "threre is no skip date set, ask for login create");
            startActivity(new Intent(this, SettingsSetPasswordActivity.class));
        }

    }

    /**
     * No observeOn is applied to this subscription, so this runs on whichever thread the keystore
     * subject emits on.
     */
    private void handleKeystoreEvent(KeystoreService.Event event) {
        // Being RESUMED decides whether a popup may open now or must wait for onResume.
        boolean isPageActive = this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
        Log.d(TAG, "got keystore event! active? " + isPageActive);
        // process each keystore state
        KeystoreService.State state = event.state;

        if (state == KeystoreService.State.OK) {
            Log.d(TAG, "state OK");

        } else if (state == KeystoreService.State.OKOLD) {
            Log.d(TAG, "state OKOLD");

            // first time after recreate of security key
            if (event.justCreated) {
                Log.d(TAG, "showing just created key popup");
                // show dialog if page was resumed
                if (isPageActive) {
                    showJustCreatedKeyPopup();
                } else {
                    // otherwise set flag to display popup
                    // when this page resumes
                    this.needToDisplayJustCreatedPopup = true;
                }
                // sync with LZD
                FileUtils.getDefaultPreferences().edit().putBoolean("lzd_sync_required", true).apply();
            } else {
                // clear flag
                this.needToDisplayJustCreatedPopup = false;
            }
        }
        else if (state == KeystoreService.State.CORRUPT) {
            // CORRUPT and every state below except CANNOTDECRYPT are only logged.
            Log.d(TAG, "state CORRUPT");
        }
        else if (state == KeystoreService.State.CORRUPTOLD) {
            Log.d(TAG, "state CORRUPTOLD");
        }
        else if (state == KeystoreService.State.CANNOTDECRYPT) {
            Log.d(TAG, "state CANNOTDECRYPT");
            // show popup if not already displayed
            if (!keyMissingPopupAlreadyDisplayed) {
                keyMissingPopupAlreadyDisplayed = true;
                Log.d(TAG, "displaying popup");
                // show popup
                showSecurityKeyMissingPopup();
            }
        }
        else if (state == KeystoreService.State.CANNOTDECRYPTOLD) {
            Log.d(TAG, "state CANNOTDECRYPTOLD");
        }
        else if (state == KeystoreService.State.SECRETKEYMISSING) {
            Log.d(TAG, "state SECRETKEYMISSING");
        }
        else if (state == KeystoreService.State.SECRETKEYPRESENT) {
            Log.d(TAG, "state SECRETKEYPRESENT");
        }
    }

    /*
    Makes subscriptions to keystore events
     */
    private void setupKeystoreEvents() {
        Disposable keystoreListener = ServiceLocator.getInstance().getService(KeystoreService.class).getSubject().subscribe(nextdata -> {
            this.handleKeystoreEvent(nextdata);
        });

        disposeBag.add(keystoreListener);
        // -- listen for server reachability events
        Disposable reachabilityListener = ServiceLocator.getInstance().getService(ReachabilityMonitor.class).getState()
                .switchMap(state -> {
                    // set timer if reachable
                    if (state.isReachable()) {
                        // When reachable, the first tick comes 3 s after the switch and then every
                        // 60 s; switchMap drops the old timer on each new state, and never() stops
                        // polling until reachability returns.
                        return Observable.interval(3, 60, TimeUnit.SECONDS);
                    } else {
                        return Observable.never();
                    }
                })
                .throttleFirst(59, TimeUnit.SECONDS)
                .subscribe(data -> {
                    // throttleFirst(59 s) drops ticks within 59 s of the last one passed:
                    // reachable at 0 s checks at 3 s; if reachability is lost at 20 s and regained
                    // at 30 s, the new tick at 33 s is dropped and the next check runs at 93 s.
                    ServiceLocator.getInstance().getService(KeystoreService.class).checkRemoteStatus();
                });
        disposeBag.add(reachabilityListener);
    }


    private void showJustCreatedKeyPopup() {
        // After opening KeyCreatedPopupActivity, the keystore is asked to check the key both
        // locally and remotely.
        startActivity(new Intent(this, KeyCreatedPopupActivity.class));
        // check key on local and remote
        KeystoreService keystore = ServiceLocator.getInstance().getService(KeystoreService.class);
        keystore.checkStatus();
        keystore.checkRemoteStatus();
    }

    private void showSecurityKeyMissingPopup() {
        startActivity(new Intent(this, KeyMissingPopupActivity.class));
    }

}
