package com.elbetec.praxis_app.studies.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A study a kid takes part in, with the forms (formulars) it asks for.
 */
public class Study {
    public String name;
    public int status;
    public long kidId;
    public List<Form> formulars = new ArrayList<>();
}
