package com.elbetec.praxis_app.core.services;

import g.a.a.b.d_2;

@Deprecated
public class StudiesSource {

    public d_2<String> syncAllForms(){
        return d_2.A("");
    }
}
