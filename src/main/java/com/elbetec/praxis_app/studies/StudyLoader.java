package com.elbetec.praxis_app.studies;

import de.elbetec.libs.common.Result;

import g.a.a.d.e_2;

// hands the result to StudiesService and passes it on unchanged
public final class StudyLoader implements e_2 {

    /**
     * Stateless; the private constructor keeps INSTANCE the only object, shared by all callers.
     */
    public static final StudyLoader INSTANCE = new StudyLoader();

    private StudyLoader() { }

    @Override
    public final Object apply(Object o) {
        Result r = (Result) o;
        StudiesService.access$2600(r);

        return r;
    }
}
