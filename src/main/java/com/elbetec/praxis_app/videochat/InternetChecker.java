/*
 * Zip combiner that passes the Result through unchanged when the paired reachability state is
 * connected. Otherwise it throws an AppException with the localized no-internet message, which
 * ends the stream with that error.
 */
package com.elbetec.praxis_app.videochat;

import com.elbetec.praxis_app.utils.AppException;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.network.ReachabilityMonitor;

import io.reactivex.rxjava3.functions.BiFunction;

public final class InternetChecker implements BiFunction<Result, ReachabilityMonitor.ReachabilityState, Result> {
    public static final InternetChecker INSTANCE = new InternetChecker();

    private InternetChecker() {
    }

    @Override
    public final Result apply(Result input, ReachabilityMonitor.ReachabilityState reachability) {
        Result r = input;
        ReachabilityMonitor.ReachabilityState state = reachability;
        // When the state is not connected, the token request further down the chain is never made.
        if (!state.isConnected()) {
            AppException ex = new AppException(AppHelper.getString("error_no_internet_connection"));
            throw ex;
        } else {
            return r;
        }
    }
}
