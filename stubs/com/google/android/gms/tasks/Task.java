/*
 * Stand-in for Google Play services tasks (com.google.android.gms:play-services-tasks), which comes with
 * Play services. Only the members the app calls, written from its callers (Account, AccountSource,
 * PushRegistrationChecker, GcmManager). A task here is created complete (Tasks.forResult); its
 * listeners run afterwards on the main thread, as Play services runs them.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;

    Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return result;
    }

    /** The failure of an unsuccessful task; the tasks of this stand-in always succeed. */
    public Exception getException() {
        return null;
    }
}
