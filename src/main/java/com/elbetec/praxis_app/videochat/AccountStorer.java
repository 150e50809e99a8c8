/*
 * Zip combiner in ExternalOVS.getObservable: it stores the account emitted alongside the Result
 * under "acc", then returns that same Result object.
 */
package com.elbetec.praxis_app.videochat;

import android.util.Log;

import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.common.Result;

import io.reactivex.rxjava3.functions.BiFunction;

public final class AccountStorer implements BiFunction<Result, Account, Result> {
    public static final AccountStorer INSTANCE = new AccountStorer();

    private AccountStorer() {
    }

    @Override
    public final Result apply(Result input, Account account) throws InterruptedException {
        Result r = input;
        Account acc = account;
        r.put("acc", acc);
        Log.d("ovs: newovs:", "some pause " + Utils.currentThreadName());
        // Blocks whichever thread runs the zip for 100 ms before the Result moves on.
        Thread.sleep(100L);
        return r;
    }
}
