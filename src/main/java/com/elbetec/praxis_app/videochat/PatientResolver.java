/*
 * Fills the "patient" key when the caller left it null. A "myself" account uses its default
 * patient, an account with exactly one patient uses that one, and any other patient count throws
 * AppException with code 222. A patient that is already set passes through untouched.
 */
package com.elbetec.praxis_app.videochat;

import android.util.Log;

import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.utils.AppException;

import de.elbetec.libs.common.Result;

import io.reactivex.rxjava3.functions.Function;

public final class PatientResolver implements Function<Result, Result> {
    public static final PatientResolver INSTANCE = new PatientResolver();

    private PatientResolver() {
    }

    @Override
    public final Result apply(Result input) {
        Result r = input;
        Patient p = r.getAs("patient");
        if (p == null) {
            Account acc = r.getAs("acc");
            if (acc.role.equals("myself")) {
                p = acc.getDefaultPatient();
                r.put("patient", p);
            } else if (acc.patients.size() != 1) {
                throw new AppException("there_is_more_patients", 222);
            } else {
                Patient onlyPatient = acc.patients.get(0);
                r.put("patient", onlyPatient);
            }
            Log.d("ovs: newovs:", "only one patient - do server request");
        }

        return r;
    }
}
