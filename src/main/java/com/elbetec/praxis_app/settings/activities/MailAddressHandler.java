/*
 * Stateless shared function that passes each string to SettingsChangeMailActivity.reloadAccount
 * and emits that method's result unchanged.
 */
package com.elbetec.praxis_app.settings.activities;

import io.reactivex.rxjava3.functions.Function;

public final class MailAddressHandler implements Function<String, String> {
    public static final MailAddressHandler INSTANCE = new MailAddressHandler();

    private MailAddressHandler() {
    }

    @Override
    public final String apply(String str) {
        return SettingsChangeMailActivity.reloadAccount(str);
    }
}
