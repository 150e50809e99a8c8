/*
 * Stand-in for Google Play services tasks (com.google.android.gms:play-services-tasks): makes the
 * completed tasks that the Firebase stand-ins hand out.
 */
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result);
    }
}
