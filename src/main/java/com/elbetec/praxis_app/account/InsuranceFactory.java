/*
 * Caches the insurance list from the backend and clears it 60 seconds after its last use.
 * getInsurances gives a stream that runs on the io scheduler on each subscription. It returns the
 * cached list, or, when the cache is empty, loads the list with a synchronous request and parses
 * each entry into an Insurance. Each load or cached read restarts a delayed handler message whose
 * handling empties the cache, so the next request after that reloads.
 */
package com.elbetec.praxis_app.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.model.Insurance;
import com.elbetec.praxis_app.core.services.NetworkManager;

import de.elbetec.libs.common.xml.XmlNode;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class InsuranceFactory {

    private static final String TAG = "ins:";
    /**
     * Volatile because the handler's thread clears it while io threads read it; readers copy it to
     * a local so that one call sees a single list.
     */
    private volatile List<Insurance> insurances = new ArrayList<>();
    /**
     * The no-argument Handler constructor binds to the looper of the constructing thread, here the
     * thread that first calls getInstance.
     */
    private ClearHandler clearHandler = new ClearHandler();
    /**
     * fromCallable defers the fetch to subscription, and every subscription runs it again.
     */
    private Observable<List<Insurance>> insuransesStream = Observable
            .fromCallable(this::fetchInsurancesList);

    private InsuranceFactory() {
    }

    public static InsuranceFactory getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Returns the cached list and restarts the clear timer. When the cache is empty, it first
     * loads the list synchronously on the calling thread.
     */
    private List fetchInsurancesList() {
        Log.d(TAG, "insurances stream requested");
        List<Insurance> current = insurances;
        if (current.size() == 0) {
            Log.d(TAG, "fetching insurances: thread: " + Thread.currentThread().getName());
            reloadInsurances();
            current = insurances;
        } else {
            reschedule();
        }
        return current;
    }

    private void reloadInsurances() {
        Context context = MyApplication.getAppContext();
        // create params for api requests
        HashMap<String, Object> p = new HashMap<>();
        p.put("client_id", context.getResources().getString(R.string.client_id));

        // perform sync request
        String insuranceListString = NetworkManager
                .createRequest()
                .auth("doctor")
                .method("get")
                .praxisUrl("insurances.xml")
                .parameters(p)
                .performSyncAsString();

        // A null body means the request failed: the cache stays empty and no clear timer is
        // started.
        if (insuranceListString != null) {
            int count = 0;
            long start = System.currentTimeMillis();
            List<Insurance> newInsurances = new ArrayList<>();
            XmlNode parsed = XmlNode.parseString(insuranceListString);
            // Each direct child of the root is one insurance, with an id and a name.
            for (XmlNode i : parsed.getChildren()) {
                Insurance inc = new Insurance();
                inc.id = i.getChildText("id");
                inc.name = i.getChildText("name");
                newInsurances.add(inc);
                count++;
            }
            Log.i(TAG, "parsing done in " + (System.currentTimeMillis() - start) + "ms, " + count + " insurances found");
            // The list is swapped whole and never altered, so a reader holding the old list is
            // unaffected.
            insurances = newInsurances;
            reschedule();
        }
    }

    /**
     * Replaces any pending clear message, so the cache clears 60 s after the latest use. E.g. uses
     * at 0 s and 50 s clear it at 110 s.
     */
    private void reschedule() {
        Log.d(TAG, "restarting scheduler");
        clearHandler.removeMessages(222);
        clearHandler.sendMessageDelayed(clearHandler.obtainMessage(222), 60000L);
    }

    public Observable<List<Insurance>> getInsurances() {
        return insuransesStream.subscribeOn(Schedulers.io());
    }

    @SuppressLint("HandlerLeak")
    private class ClearHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "got delayed message! clear local list: thread: " + Thread.currentThread().getName());
            // An empty list makes fetchInsurancesList load again; if that load fails, it still
            // emits a list.
            insurances = new ArrayList<>();
        }
    }

    /**
     * The holder class defers creating the instance until getInstance is first called, and class
     * loading makes that creation happen once.
     */
    private static class InstanceHolder {
        public static final InsuranceFactory instance = new InsuranceFactory();
    }
}
