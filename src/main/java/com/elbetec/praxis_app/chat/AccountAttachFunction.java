/*
 * Zip combiner that stores the account under the "account" key of the given Result and returns
 * that same Result, so later steps read both from one object.
 */
package com.elbetec.praxis_app.chat;

import com.elbetec.praxis_app.account.model.Account;

import de.elbetec.libs.common.Result;

import io.reactivex.rxjava3.functions.BiFunction;

public final class AccountAttachFunction implements BiFunction<Result, Account, Result> {
    public static final AccountAttachFunction INSTANCE = new AccountAttachFunction();

    private AccountAttachFunction() {
    }

    @Override
    public final Result apply(Result r, Account acc) {
        r.put("account", acc);
        return r;
    }
}
