package com.elbetec.praxis_app.account.model;

/**
 * One row of a practice's opening hours: a label such as "Mo" and its text.
 */
public class DoctorSchedule {
    public String day = "";
    public String text = "";
}
