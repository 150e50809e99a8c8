package com.elbetec.praxis_app.chat;

import com.elbetec.praxis_app.account.model.Account;

import de.elbetec.libs.common.Result;

import g.a.a.d.b;

/**
 * Mutates the given Result by putting the account under "account", and returns that same instance.
 */
public final class AccountAttachFunction implements b<Result, Account, Result> {
    public static final AccountAttachFunction INSTANCE = new AccountAttachFunction();

    private AccountAttachFunction() {
    }

    @Override
    public final Result a(Result r, Account acc) {
        r.put("account", acc);
        return r;
    }
}
