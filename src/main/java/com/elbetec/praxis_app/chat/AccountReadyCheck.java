/*
 * Pipeline gate that passes an account through unchanged only when its isReady flag is set;
 * otherwise it throws, which ends the reactive chain with an error.
 */
package com.elbetec.praxis_app.chat;

import com.elbetec.praxis_app.account.model.Account;

import io.reactivex.rxjava3.functions.Function;

public final class AccountReadyCheck implements Function<Account, Account> {
    public static final AccountReadyCheck INSTANCE = new AccountReadyCheck();

    private AccountReadyCheck() {
    }

    @Override
    public final Account apply(Account acc) {
        if (acc.isReady) {
            return acc;
        }
        throw new RuntimeException("account is not ready");
    }
}
