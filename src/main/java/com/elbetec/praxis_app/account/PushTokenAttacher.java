/*
 * Combiner for zipWith that stores the push token in the Result under 'token' and returns that
 * same Result, changed, not a copy.
 */
package com.elbetec.praxis_app.account;

import android.util.Log;

import de.elbetec.libs.common.Result;

import io.reactivex.rxjava3.functions.BiFunction;

public final class PushTokenAttacher implements BiFunction<Result, String, Result> {
    public static final PushTokenAttacher INSTANCE = new PushTokenAttacher();

    private PushTokenAttacher() {
    }

    @Override
    public final Result apply(Result a, String pushToken) {
        Log.d("acc:", "got push token: " + pushToken);
        a.put("token", pushToken);
        return a;
    }
}
