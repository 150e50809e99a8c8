/*
 * Broadcast receiver that, for every intent delivered to it, logs the action and current thread
 * and then starts a sync through the AppMessageService taken from the ServiceLocator.
 */
package com.elbetec.praxis_app.messages.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elbetec.praxis_app.utils.AppMessageService;

import de.elbetec.libs.common.ServiceLocator;

public class MessageReceiver extends BroadcastReceiver{

    private static final String TAG = "msg: sync: inf:";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "received with action: " + intent.getAction() + " thread: " + Thread.currentThread());
        ServiceLocator.getInstance().getService(AppMessageService.class).sync();
    }
}
