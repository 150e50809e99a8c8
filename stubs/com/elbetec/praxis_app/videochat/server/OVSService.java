/*
 * Stand-in for the app's client of the in-app video consultation server (OVS), a server that
 * cannot be had here. MyApplication creates it on first request; nothing calls a member of it.
 */
package com.elbetec.praxis_app.videochat.server;

public class OVSService {
}
