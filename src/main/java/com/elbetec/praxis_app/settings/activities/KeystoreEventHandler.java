/*
 * Adapts SettingsSecurityKeyActivity.onKeystoreEvent to RxJava's Consumer, so it can serve as the
 * callback of a subscription to keystore events. The values are passed in the order the
 * constructor received them, and the event is added last. Because every field is final, one
 * instance delivers each event against the same views and service.
 */
package com.elbetec.praxis_app.settings.activities;

import com.elbetec.praxis_app.utils.KeystoreService;

import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Holds the nodes, message label, keystore service and QR code size fixed at construction. On
 * each call to accept it forwards them to SettingsSecurityKeyActivity.onKeystoreEvent.
 */
public final class KeystoreEventHandler implements Consumer<KeystoreService.Event> {
    public final SettingsSecurityKeyActivity activity;

    public final LayoutNode scanNode;

    public final LayoutNode createKeyNode;

    public final LayoutNode recheckNode;

    public final LayoutNode saveKeyNode;

    public final LayoutNode sendEmailNode;

    public final TextLabel message;

    public final LayoutNode qrCodeImageView;

    public final KeystoreService keystoreService;

    /**
     * Passed on unchanged with each event. Its range is not checked here.
     */
    public final int qrCodeSize;

    /**
     * Nothing is checked here. Null values are stored as given and only reach onKeystoreEvent.
     */
    public KeystoreEventHandler(SettingsSecurityKeyActivity activity, LayoutNode scanNode, LayoutNode createKeyNode, LayoutNode recheckNode, LayoutNode saveKeyNode, LayoutNode sendEmailNode, TextLabel message, LayoutNode qrCodeImageView, KeystoreService keystoreService, int qrCodeSize) {
        this.activity = activity;
        this.scanNode = scanNode;
        this.createKeyNode = createKeyNode;
        this.recheckNode = recheckNode;
        this.saveKeyNode = saveKeyNode;
        this.sendEmailNode = sendEmailNode;
        this.message = message;
        this.qrCodeImageView = qrCodeImageView;
        this.keystoreService = keystoreService;
        this.qrCodeSize = qrCodeSize;
    }

    @Override
    public final void accept(KeystoreService.Event event) {
        // No thread switching happens here, so the subscription decides which thread
        // onKeystoreEvent runs on when it touches the views.
        this.activity.onKeystoreEvent(this.scanNode, this.createKeyNode, this.recheckNode, this.saveKeyNode, this.sendEmailNode, this.message, this.qrCodeImageView, this.keystoreService, this.qrCodeSize, event);
    }
}
