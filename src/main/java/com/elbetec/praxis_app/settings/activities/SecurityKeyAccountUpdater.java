package com.elbetec.praxis_app.settings.activities;

import android.util.Log;

import com.elbetec.praxis_app.account.model.Account;

import de.elbetec.libs.common.AppHelper;

import io.reactivex.rxjava3.functions.Function;

/**
 * Stateless shared instance. It lets only a verified account through to sending the security key
 * (SettingsSecurityKeyActivity.sendKeyByEmail) and returns it unchanged.
 */
public final class SecurityKeyAccountUpdater implements Function<Account, Account> {
    public static final SecurityKeyAccountUpdater INSTANCE = new SecurityKeyAccountUpdater();

    private SecurityKeyAccountUpdater() {
    }

    @Override
    public final Account apply(Account account) throws Exception {
        // The exception text is the user-facing message that showErrorDialog displays, so title
        // and body are joined with a newline.
        if (!account.isVerified) {
            throw new Exception(AppHelper.getString("ks_send_email_account_not_verified_title") + "\n"
                + AppHelper.getString("ks_send_email_account_not_verified"));
        }
        Log.d(SettingsSecurityKeyActivity.TAG, "account is verified");
        return account;
    }
}
