/*
 * Stand-in for Google Play services tasks (com.google.android.gms:play-services-tasks): the listener
 * the app hands to Task.addOnCompleteListener.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
