package com.elbetec.praxis_app.studies;

import de.elbetec.libs.common.Result;

import g.a.a.d.e_2;

// hands the result to StudiesService and passes it on unchanged
public final class StudySaver implements e_2 {

    public static final StudySaver INSTANCE = new StudySaver();

    private StudySaver() { }

    @Override
    public final Object apply(Object o) {
        // Any input that is not a Result throws ClassCastException here.
        Result r = (Result) o;
        StudiesService.access$2700(r);

        return r;
    }
}
