/*
 * Supplies the picker with insurances loaded asynchronously, keyed by insurance id and shown by
 * name. refreshSource fetches the list on an IO thread and delivers it on the main thread, where
 * both copies are replaced and the owning ListVariantsActivity is told through onSourceReady. A
 * failed load also calls onSourceReady, so the progress dialog is dismissed and the data already
 * held stays. doFilter narrows the shown list from the full copy, and getCount and getDataMap read
 * only the narrowed list.
 */
package com.elbetec.praxis_app.form.control.list;

import android.util.Log;

import com.elbetec.praxis_app.account.model.Insurance;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InsurancesSource extends Source {
    /**
     * insurancesList is what is shown after filtering; backupList keeps every loaded insurance, so
     * each new filter starts again from the full set.
     */
    private List<Insurance> insurancesList = new ArrayList<>(), backupList = new ArrayList<>();
    private String TAG = "InsuranceSource";

    public InsurancesSource() {
        this.serializable = false;
    }

    @Override
    public void refreshSource() {
        Insurance.getObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onInsurancesLoaded, this::onInsurancesLoadFailed);
    }

    /**
     * Logs the failed load and tells the activity, if it is still alive, that the source is ready
     * with the data it already holds.
     */
    private void onInsurancesLoadFailed(Throwable error) {
        Log.e(TAG, "loading insurances failed", error);
        if (activity != null) {
            ListVariantsActivity activityInstance = activity.get();
            if (activityInstance != null) {
                activityInstance.onSourceReady();
            }
        }
    }

    private void onInsurancesLoaded(List insuranceList) {
        Log.d("ins:", "got insurances in source: " + insuranceList.size());
        // Two separate copies, so filtering, which replaces insurancesList, leaves backupList
        // unchanged.
        insurancesList = new ArrayList<>(insuranceList);
        backupList = new ArrayList<>(insuranceList);
        if (activity != null) {
            ListVariantsActivity activityInstance = activity.get();
            if (activityInstance != null) {
                activityInstance.onSourceReady();
            }
        }
    }

    public void doFilter(String filter) {
        if (backupList.isEmpty()) {
            return;
        }
        ArrayList<Insurance> newInsurances = new ArrayList<Insurance>();
        // Example: "Foo bar/baz" becomes the keywords foo, bar and baz, and a name must contain
        // all three, in any order, to stay. An empty filter yields one empty keyword, which every
        // name contains, so the full list comes back.
        String[] keywords = filter.trim().toLowerCase(Locale.GERMANY).split("[/, ]+");

        for (Insurance ins : backupList
        ) {
            if (ins.name == null) {
                continue;
            }
            String lowCode = ins.name.toLowerCase(Locale.GERMANY);

            boolean allKeywordsFound = true;
            for (String keyword : keywords
            ) {
                if (!lowCode.contains(keyword)) {
                    allKeywordsFound = false;
                    break;
                }
            }

            if (allKeywordsFound) {
                newInsurances.add(ins);
            }
        }
        insurancesList = newInsurances;
    }

    public int getCount() {
        return insurancesList.size();
    }

    public Map<String, String> getDataMap() {
        LinkedHashMap<String, String> dataMap = new LinkedHashMap<String, String>();
        for (Insurance ins : insurancesList) {
            // A repeated id overwrites the earlier name but keeps its first position in the map.
            dataMap.put(ins.id, ins.name);
        }

        return dataMap;
    }
}
