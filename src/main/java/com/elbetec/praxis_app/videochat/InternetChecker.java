package com.elbetec.praxis_app.videochat;

import com.elbetec.praxis_app.utils.AppException;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.network.ReachabilityMonitor;

import g.a.a.d.b;

/**
 * Passes the state through unchanged when connected. Otherwise it fails the chain with a localized
 * no-internet AppException, whose message reaches the error handler.
 */
public final class InternetChecker implements b {
    public static final InternetChecker INSTANCE = new InternetChecker();

    private InternetChecker() {
    }

    @Override
    public final Object a(Object input, Object reachability) {
        Result r = (Result)input;
        ReachabilityMonitor.ReachabilityState state = (ReachabilityMonitor.ReachabilityState)reachability;
        if (!state.isConnected()) {
            AppException ex = new AppException(AppHelper.getString("error_no_internet_connection"));
            throw ex;
        } else {
            return r;
        }
    }
}
