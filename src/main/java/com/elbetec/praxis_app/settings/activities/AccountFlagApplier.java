package com.elbetec.praxis_app.settings.activities;

import com.elbetec.praxis_app.account.model.Account;

import g.a.a.d.b;

/**
 * Stateless shared instance. It casts its arguments to Account and Boolean and returns the same
 * account.
 */
public final class AccountFlagApplier implements b {
    public static final AccountFlagApplier INSTANCE = new AccountFlagApplier();

    private AccountFlagApplier() {
    }

    @Override
    public final Object a(Object obj, Object obj2) {
        Account account = (Account) obj;
        SettingsChangeMailActivity.access$2800(account, (Boolean) obj2);
        return account;
    }
}
