/*
 * Passes an account through unchanged. When the push registration has not been sent to the server,
 * it first starts an asynchronous token request that later calls updatePushToken on that account.
 * Stateless singleton used as a map step.
 */
package com.elbetec.praxis_app.account;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.firebase.GcmManager;

import io.reactivex.rxjava3.functions.Function;

public final class PushRegistrationChecker implements Function<Account, Account> {
    public static final PushRegistrationChecker INSTANCE = new PushRegistrationChecker();

    private PushRegistrationChecker() {
    }

    @Override
    public final Account apply(Account a) {
        // apply returns before the token arrives; a failed task or a null result skips the update
        // without notice.
        if(!GcmManager.getInstance().isRegistrationSentToServer()){
            // push token not registered, fetch it and update the account
            Log.d("acc: src:", "FCM: push is not sent");
            FirebaseInstanceId.getInstance()
                    .getInstanceId()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            InstanceIdResult result = task.getResult();
                            if (result != null) {
                                String pushToken = result.getToken();
                                Log.d("acc: src:", "FCM: got token: " + pushToken);
                                a.updatePushToken(pushToken);
                            }
                        }
                    });
        }
        return a;
    }
}
