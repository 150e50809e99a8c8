/*
 * Stand-in for the call screen of the in-app video consultation, which needs a video server and
 * the camera and microphone of a device. It holds what the app uses of it, the permissions a call
 * needs (InternalOVS asks for them before opening the lobby), and shows the lobby's empty screen.
 */
package com.elbetec.praxis_app.videochat.activities;

import android.Manifest;

public class OVSVideoActivity extends OVSLobbyActivity {

    public static final String[] MANDATORY_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
}
