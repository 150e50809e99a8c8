/*
 * Holds a colleague's name, id, app usage flag, and an image file name that getImageLink appends
 * to the API base URL.
 */
package com.elbetec.praxis_app.account.model;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;

public class Colleague {

    public String name = "";
    public boolean hasPraxisApp = false;
    public String colId = "";

    public String colFilename = "";
    public String getImageLink() {
        return MyApplication.getAppContext().getString(R.string.api_base_url)+colFilename;
    }

}
