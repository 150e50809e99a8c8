package com.elbetec.praxis_app.account;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.l;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.firebase.GcmManager;

import g.a.a.d.e_2;

public final class PushRegistrationChecker implements e_2<Account, Account> {
    public static final PushRegistrationChecker INSTANCE = new PushRegistrationChecker();

    private PushRegistrationChecker() {
    }

    /**
     * Returns the account at once. When registration was not sent, the token is fetched in the
     * background and updatePushToken runs later on the same object, possibly after it was already
     * published. Nothing is updated when the task fails or gives null.
     */
    @Override
    public final Account apply(Account a) {
        if(!GcmManager.getInstance().isRegistrationSentToServer()){
            // push token not registered, fetch it and update the account
            Log.d("acc: src:", "FCM: push is not sent");
            FirebaseInstanceId.i()
                    .j()
                    .b(task -> {
                        if (task.n()) {
                            l result = task.j();
                            if (result != null) {
                                String pushToken = result.a();
                                Log.d("acc: src:", "FCM: got token: " + pushToken);
                                a.updatePushToken(pushToken);
                            }
                        }
                    });
        }
        return a;
    }
}
