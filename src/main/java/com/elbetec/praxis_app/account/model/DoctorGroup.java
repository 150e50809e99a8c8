/*
 * Doctor group whose display name is looked up through AppHelper under "doctor_group_" followed by
 * the key.
 */
package com.elbetec.praxis_app.account.model;

import de.elbetec.libs.common.AppHelper;

public class DoctorGroup {
    public Long id = 0L;
    public String name = "";
    public String key = "";

    public DoctorGroup(String key, Long id){
        this.key = key;
        name = AppHelper.getString("doctor_group_" + key);
        this.id = id;
    }
}
