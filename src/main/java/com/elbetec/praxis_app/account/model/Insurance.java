/*
 * Insurance option with an id and a display name, and a shortcut to the insurance list that
 * InsuranceFactory's singleton provides.
 */
package com.elbetec.praxis_app.account.model;

import com.elbetec.praxis_app.account.InsuranceFactory;

import java.util.List;
import io.reactivex.rxjava3.core.Observable;

public class Insurance {
    public String id = "";
    public String name = "";

    @Override
    public String toString() {
        return name;
    }

    public static Observable<List<Insurance>> getObservable(){
        return InsuranceFactory.getInstance().getInsurances();
    }
}
