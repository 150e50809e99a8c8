/*
 * Maps a reachability state to the account captured at construction. It throws "no_internet" when
 * the network is unreachable, so the chain stops before any request is sent.
 */
package com.elbetec.praxis_app.chat;

import com.elbetec.praxis_app.account.model.Account;

import de.elbetec.libs.common.network.ReachabilityMonitor;

import io.reactivex.rxjava3.functions.Function;

public final class InternetCheckFunction implements Function<ReachabilityMonitor.ReachabilityState, Account> {
    public final Account account;

    public InternetCheckFunction(Account account) {
        this.account = account;
    }

    @Override
    public final Account apply(ReachabilityMonitor.ReachabilityState st) {
        if (st.isReachable()) {
            return this.account;
        }
        throw new RuntimeException("no_internet");
    }
}
