/*
 * Stand-in for the waiting room of the in-app video consultation (InternalOVS opens it), whose
 * call runs through a video server and the camera, neither of which can be had here. It shows an
 * empty screen under the service's title; no call ever comes.
 */
package com.elbetec.praxis_app.videochat.activities;

import android.os.Bundle;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;

import de.elbetec.libs.common.AppHelper;

public class OVSLobbyActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(AppHelper.getString("OVS_Section_name"));
        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
