package com.elbetec.praxis_app.core.activities;

import android.util.Log;

import com.elbetec.praxis_app.account.model.Account;

import de.elbetec.libs.common.AppHelper;

import io.reactivex.rxjava3.functions.Function;

/**
 * Lets only a verified account through to sending the security key
 * (KeyCreatedPopupActivity.onSendEmailClick); the key can only be sent to a verified account.
 */
public final class AccountKeyCreatedNotifier implements Function<Account, Account> {
    /**
     * Holds no state, so one shared instance serves every call.
     */
    public static final AccountKeyCreatedNotifier INSTANCE = new AccountKeyCreatedNotifier();

    private AccountKeyCreatedNotifier() {
    }

    @Override
    public final Account apply(Account account) throws Exception {
        if (!account.isVerified) {
            // Title and text are joined with a newline because the error dialog shows only the
            // exception message.
            throw new Exception(AppHelper.getString("ks_send_email_account_not_verified_title") + "\n"
                    + AppHelper.getString("ks_send_email_account_not_verified"));
        }
        Log.d(KeyCreatedPopupActivity.TAG, "account is verified");
        return account;
    }
}
