package com.elbetec.praxis_app.settings.activities;

import com.elbetec.praxis_app.account.model.Account;

import g.a.a.d.e_2;

/**
 * Stateless shared instance. It passes the account to SettingsSecurityKeyActivity.access$2600 and
 * returns it unchanged.
 */
public final class SecurityKeyAccountUpdater implements e_2 {
    public static final SecurityKeyAccountUpdater INSTANCE = new SecurityKeyAccountUpdater();

    private SecurityKeyAccountUpdater() {
    }

    @Override
    public final Object apply(Object obj) {
        Account account = (Account) obj;
        SettingsSecurityKeyActivity.access$2600(account);
        return account;
    }
}
