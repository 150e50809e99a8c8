/*
 * Tracks screen on/off broadcasts in the static isScreenOn field. Each broadcast is reposted as a
 * "screen_backlight" event with message "on" or "off" on the AppMessageService stream.
 */
package com.elbetec.praxis_app.core.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.utils.AppMessageService;

import de.elbetec.libs.common.ServiceLocator;

public class ScreenListener extends BroadcastReceiver {
    private static final String TAG = "MyApplication";
    public static boolean isScreenOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        // Any other action leaves isScreenOn unchanged but still posts an event with the current
        // state.
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            isScreenOn = false;
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            isScreenOn = true;
        }

        Log.d(TAG, "screen is " + (isScreenOn ? "on":"off"));
        ServiceLocator.getInstance().getService(AppMessageService.class).post(
                new AppMessageEvent(!isScreenOn? "off": "on")
                        .type("screen_backlight")
        );
    }
}
