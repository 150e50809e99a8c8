/*
 * A deprecated stub whose syncAllForms emits one empty string and completes.
 */
package com.elbetec.praxis_app.core.services;

import io.reactivex.rxjava3.core.Observable;

@Deprecated
public class StudiesSource {

    public Observable<String> syncAllForms(){
        return Observable.just("");
    }
}
