package com.elbetec.praxis_app.settings.activities;

import com.elbetec.praxis_app.utils.KeystoreService;

import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Holds the nodes, label, keystore service and int value fixed at construction. On each call to
 * accept it forwards them to SettingsSecurityKeyActivity.onKeystoreEvent.
 */
public final class KeystoreEventHandler implements Consumer<KeystoreService.Event> {
    public final SettingsSecurityKeyActivity activity;

    public final LayoutNode firstNode;

    public final LayoutNode secondNode;

    public final LayoutNode thirdNode;

    public final LayoutNode fourthNode;

    public final LayoutNode fifthNode;

    public final TextLabel label;

    public final LayoutNode sixthNode;

    public final KeystoreService keystoreService;

    public final int value;

    public KeystoreEventHandler(SettingsSecurityKeyActivity settingsSecurityKeyActivity, LayoutNode layoutNode, LayoutNode layoutNode2, LayoutNode layoutNode3, LayoutNode layoutNode4, LayoutNode layoutNode5, TextLabel textLabel, LayoutNode layoutNode6, KeystoreService keystoreService, int i) {
        this.activity = settingsSecurityKeyActivity;
        this.firstNode = layoutNode;
        this.secondNode = layoutNode2;
        this.thirdNode = layoutNode3;
        this.fourthNode = layoutNode4;
        this.fifthNode = layoutNode5;
        this.label = textLabel;
        this.sixthNode = layoutNode6;
        this.keystoreService = keystoreService;
        this.value = i;
    }

    @Override
    public final void accept(KeystoreService.Event event) {
        this.activity.onKeystoreEvent(this.firstNode, this.secondNode, this.thirdNode, this.fourthNode, this.fifthNode, this.label, this.sixthNode, this.keystoreService, this.value, event);
    }
}
