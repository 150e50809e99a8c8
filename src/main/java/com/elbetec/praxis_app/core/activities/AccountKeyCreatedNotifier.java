package com.elbetec.praxis_app.core.activities;

import com.elbetec.praxis_app.account.model.Account;

import g.a.a.d.e_2;

public final class AccountKeyCreatedNotifier implements e_2 {
    /**
     * Holds no state, so one shared instance serves every call.
     */
    public static final AccountKeyCreatedNotifier INSTANCE = new AccountKeyCreatedNotifier();

    private AccountKeyCreatedNotifier() {
    }

    @Override
    public final Object apply(Object value) {
        // Passes its input through unchanged after calling access$2600.
        Account account = (Account) value;
        KeyCreatedPopupActivity.access$2600(account);
        return account;
    }
}
