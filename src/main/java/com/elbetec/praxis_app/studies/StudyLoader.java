package com.elbetec.praxis_app.studies;

import de.elbetec.libs.common.Result;

import io.reactivex.rxjava3.functions.Function;

// hands the result to StudiesService, which decrypts its forms, and passes it on
public final class StudyLoader implements Function<Result, Result> {

    /**
     * Stateless; the private constructor keeps INSTANCE the only object, shared by all callers.
     */
    public static final StudyLoader INSTANCE = new StudyLoader();

    private StudyLoader() { }

    @Override
    public final Result apply(Result r) {
        return StudiesService.decryptStudyForms(r);
    }
}
