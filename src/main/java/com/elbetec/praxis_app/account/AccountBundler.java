/*
 * Map step that puts the account under 'acc' in the Result given at construction and returns that
 * same object, not a copy.
 */
package com.elbetec.praxis_app.account;

import com.elbetec.praxis_app.account.model.Account;

import de.elbetec.libs.common.Result;

import io.reactivex.rxjava3.functions.Function;

public final class AccountBundler implements Function<Account, Result> {
    public final Result bundle;

    public AccountBundler(Result result) {
        this.bundle = result;
    }

    @Override
    public final Result apply(Account account) {
        bundle.put("acc", account);
        return bundle;
    }
}
