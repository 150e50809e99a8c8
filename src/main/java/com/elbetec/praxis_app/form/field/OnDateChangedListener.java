/*
 * Callback with one method that receives the newly changed Date.
 */
package com.elbetec.praxis_app.form.field;

import java.util.Date;

public interface OnDateChangedListener {
    void onDateChange(Date date);
}
