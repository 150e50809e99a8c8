/*
 * Event object that carries a doctor list and a success flag. The list constructor sets success
 * only when the list is non-null; otherwise the list stays empty and success stays false.
 */
package com.elbetec.praxis_app.doctors.events;

import com.elbetec.praxis_app.account.model.Doctor;

import java.util.ArrayList;
import java.util.List;

public class DoctorListLoaded {
  public List<Doctor> doctorList = new ArrayList<>();

  public boolean success = false;

  public DoctorListLoaded(boolean success) {
    this.success = success;
  }

  public DoctorListLoaded(List<Doctor> result) {
    if (result != null) {
      success = true;
      doctorList = result;
    }
  }
}
