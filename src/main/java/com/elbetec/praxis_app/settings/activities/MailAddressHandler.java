package com.elbetec.praxis_app.settings.activities;

import g.a.a.d.e_2;

public final class MailAddressHandler implements e_2 {
    public static final MailAddressHandler INSTANCE = new MailAddressHandler();

    private MailAddressHandler() {
    }

    @Override
    public final Object apply(Object obj) {
        String str = (String) obj;
        // The string is passed to reloadAccount and then returned unchanged.
        SettingsChangeMailActivity.reloadAccount(str);
        return str;
    }
}
