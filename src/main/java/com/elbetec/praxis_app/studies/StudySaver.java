package com.elbetec.praxis_app.studies;

import de.elbetec.libs.common.Result;

import io.reactivex.rxjava3.functions.Function;

// hands the result to StudiesService, which encrypts its form data, and passes it on
public final class StudySaver implements Function<Result, Result> {

    public static final StudySaver INSTANCE = new StudySaver();

    private StudySaver() { }

    @Override
    public final Result apply(Result r) {
        return StudiesService.encryptFormData(r);
    }
}
