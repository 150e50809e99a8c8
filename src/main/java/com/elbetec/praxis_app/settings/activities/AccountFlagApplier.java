package com.elbetec.praxis_app.settings.activities;

import com.elbetec.praxis_app.account.model.Account;

import io.reactivex.rxjava3.functions.BiFunction;

/**
 * Stateless shared instance. SettingsChangeMailActivity combines the account with its redraw
 * trigger through it: the trigger value is dropped and the account passed on.
 */
public final class AccountFlagApplier implements BiFunction<Account, Boolean, Account> {
    public static final AccountFlagApplier INSTANCE = new AccountFlagApplier();

    private AccountFlagApplier() {
    }

    @Override
    public final Account apply(Account account, Boolean triggered) {
        return account;
    }
}
