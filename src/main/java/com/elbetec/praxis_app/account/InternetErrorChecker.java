/*
 * Map step that passes its stored text through only when the reachability state reports a
 * connection; otherwise it throws, ending the stream with an error carrying the localized
 * no-internet message.
 */
package com.elbetec.praxis_app.account;

import android.util.Log;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.network.ReachabilityMonitor;

import io.reactivex.rxjava3.functions.Function;

public final class InternetErrorChecker implements Function<ReachabilityMonitor.ReachabilityState, String> {
    public final String text;

    public InternetErrorChecker(String text) {
        this.text = text;
    }

    @Override
    public final String apply(ReachabilityMonitor.ReachabilityState reachabilityState) {
        String text = this.text;

        if (!reachabilityState.isConnected()) {
            Log.e("acc: src:", "no internet, emitting error");
            throw new RuntimeException(AppHelper.getString("error_no_internet_connection"));
        }
        return text;
    }
}
