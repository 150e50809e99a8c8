/*
 * Tracks whether the device has a usable network and whether that network is metered, and
 * publishes each result as a ReachabilityState on a BehaviorSubject. On API 28 and up Android's
 * default-network callback triggers an immediate re-check; on older versions, or when no
 * ConnectivityManager is found, the connectivity broadcast does. A 30-second polling timer
 * re-checks in between, and each check reads the current network from ConnectivityManager, never
 * from the event. Every check emits, even an unchanged state, so subscribers that want only
 * changes can apply distinctUntilChanged, which works because states compare by connection type.
 */
package de.elbetec.libs.common.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import de.elbetec.libs.common.AppHelper;

/**
 * @responsibility
 * - listens to connection changes and notifies on change containing connection type
 */


public class ReachabilityMonitor {
    //
    //                                   ==============
    //                                   CLASS ELEMENTS
    //                                   ==============


    public enum ConnectionType { NOT_CONNECTED, CONNECTED, WIFI }

    /**
     * Value object for one emitted state; two instances are equal when they carry the same
     * ConnectionType.
     */
    public static class ReachabilityState {

        private final ConnectionType connectionType;

        ReachabilityState(ConnectionType connectionType) {
            this.connectionType = connectionType;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj == null || ReachabilityState.class != obj.getClass()) {
                return false;
            }
            ReachabilityState other = (ReachabilityState) obj;
            if (this.connectionType != other.connectionType) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(connectionType);
        }

        @Override
        public String toString() {
            return connectionType.toString();
        }

        /**
         * True for CONNECTED and WIFI, where WIFI stands for any unmetered network as updateState
         * decides it.
         */
        public Boolean isReachable() {
            return connectionType != ConnectionType.NOT_CONNECTED;
        }

        /**
         * Same as isReachable().
         */
        public boolean isConnected() {
            return isReachable();
        }

        public ConnectionType getStatus() {
            return connectionType;
        }
    }

    /**
     * The intent's content is ignored; each broadcast just triggers a fresh read of the state.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartScheduler();
            updateState();
        }
    }

    // We dont differentiate between on available and lost, we use polling instead to determine network type
    private class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            Log.d("nw: reachability:","onAvailable");
            restartScheduler();
            updateState();
        }
        @Override
        public void onLost(Network network) {
            Log.d("nw: reachability:","onLost");
            restartScheduler();
            updateState();
        }
    }


    //                                   ===============
    //                                   CLASS INTERFACE
    //                                   ===============


    private ConnectivityManager connectivityManager = null;

    /**
     * Created holding NOT_CONNECTED, so a subscriber receives a value at once, even before the
     * first real check.
     */
    private final BehaviorSubject<ReachabilityState> state;

    /**
     * Handle of the polling subscription; restartScheduler checks it so that only one timer runs
     * at a time.
     */
    private Disposable scheduler;

    //                                    ===============================
    //                                    LIFE CYCLE & HOUSEKEEPING STUFF
    //                                    ===============================

    public ReachabilityMonitor(Context context) {
        Log.d("nw: reachability:", "init service");

        connectivityManager = getConnectivityManager(context);
        // state must exist before any callback is registered, because onAvailable can call
        // updateState, which emits on it.
        state = BehaviorSubject.createDefault(new ReachabilityState(ConnectionType.NOT_CONNECTED));

        // On Android 9 and higher, use a default network callback instead of the connectivity broadcast

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && connectivityManager != null) {
            Log.d("nw: reachability:", "using network callbacks");
            connectivityManager.registerDefaultNetworkCallback(new DefaultNetworkCallback());
        } else {
            Log.d("nw: reachability:", "using intent filter");
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(new ConnectivityReceiver(), intentFilter);
        }

        // Starts polling and emits the first real state right away instead of waiting for the
        // timer's 3-second delay.
        restartScheduler();
        updateState();
    }



    //                                     ==============================
    //                                     INTERNAL METHODS / PUBLIC API
    //                                     ==============================

    private synchronized void updateState() {
        // Synchronized because it is called from the constructor, the network callback or
        // receiver, and the timer's thread. If no manager was found at construction, it is looked
        // up again through the current application; if that fails, the check returns without
        // emitting anything.
        if (this.connectivityManager == null) {
            try {
                this.connectivityManager = getConnectivityManager(AppHelper.getCurrentApplication());
                if (connectivityManager == null) {
                    throw new RuntimeException("cannot get connectivity manager");
                }
            } catch (Exception e) {
                Log.d("nw: reachability:", "cannot obtain connectivity manager");
                return;
            }
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        // Connected or connecting counts as reachable, and the metered flag then splits the case:
        // a metered link such as mobile data emits CONNECTED, an unmetered one emits WIFI.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            boolean isUnmetered = !connectivityManager.isActiveNetworkMetered();
            if (!isUnmetered) {
                Log.d("nw: reachability:", "connected");
                state.onNext(new ReachabilityState(ConnectionType.CONNECTED));
            } else {
                Log.d("nw: reachability:", "wifi");
                state.onNext(new ReachabilityState(ConnectionType.WIFI));
            }
        } else {
            Log.d("nw: reachability:", "disconnected");
            state.onNext(new ReachabilityState(ConnectionType.NOT_CONNECTED));
        }
    }

    private void restartScheduler() {
        // A timer is created only when none is live, so a callback does not reset the polling
        // phase. The first tick comes 3 seconds after creation and then one every 30 seconds, each
        // calling updateState.
        if (scheduler == null || scheduler.isDisposed()) {
            Log.d("nw: reachability:", "(re)creating scheduler");
            scheduler = Observable.interval(3, 30, TimeUnit.SECONDS).doOnNext(this::onTick).subscribe();
        }
    }

    private ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void onTick(Long tick) {
        updateState();
    }

    /**
     * Returns the subject typed as an Observable, so every new subscriber first receives the
     * latest state.
     */
    public Observable<ReachabilityState> getState() {
        return state;
    }

    /**
     * Same stream as getState().
     */
    public Observable<ReachabilityState> observeReachability() {
        return state;
    }

    /**
     * Same stream as getState().
     */
    public Observable<ReachabilityState> observeState() {
        return state;
    }

}
