/*
 * Plain data model for a doctor, filled in field by field, plus a few helpers that turn those
 * fields into text for display or into links. getAllAddresses joins the address entries,
 * getImageLink and getPraxisUrl build URLs from strings looked up through AppHelper, and the
 * static call opens the phone dialer for any number. No method changes the object's fields.
 */
package com.elbetec.praxis_app.account.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.elbetec.praxis_app.R;

import de.elbetec.libs.common.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class Doctor {
    public String ID = "";
    public String userID = "";
    public String name = "";
    public String image = "";
    @Deprecated
    public String city = "";
    @Deprecated
    public String street = "";
    @Deprecated
    public String zip = "";
    public String phone = "";
    public String position = "";
    public String url = "";
    /**
     * praxis_id as string from api
     */
    public String praxis_id = "";
    /**
     * Boxed Boolean, so unlike hasNewOVS it can be set to null.
     */
    public Boolean hasApp = false;
    public String type = "";

    public String publicKeyString;

    /**
     * transient, so Java serialization leaves keywords out.
     */
    public transient String keywords;

    /**
     * The lists start empty, so loops such as the one in getAllAddresses need no null check unless
     * a list is replaced.
     */
    public List<Colleague> colleagues = new ArrayList<>();
    public List<DoctorSchedule> schedule = new ArrayList<>();
    public List<DoctorAddress> addresses = new ArrayList<>();
    public List<DoctorLink> links = new ArrayList<>();

    public boolean hasNewOVS = false;

    public Doctor(){
    }

    @Override
    public String toString() {
        String result = name + ", " + position + " [ID:" + ID +"]\n";
        result += "phone: " + phone + " url: " + url + " praxis_id: " + praxis_id;
        return result;
    }

    /**
     * Each address is followed by two newlines and trim drops the last pair, so two addresses come
     * out as "A\n\nB" with a blank line between them, and an empty list gives "".
     */
    public String getAllAddresses(){
        StringBuffer result = new StringBuffer();
        for(DoctorAddress address : addresses){
            result.append(address.toString());
            result.append("\n");
            result.append("\n");
        }

        return result.toString().trim();
    }

    public String getImageLink() {
        return AppHelper.getString("api_base_url") + image;
    }

    public String getPraxisUrl(){
        final String strPraxisDefaultUrl = AppHelper.getString("doctor_web");

        String result = strPraxisDefaultUrl;
        if (url != null) {
            if(url.indexOf("http://") == 0 || url.indexOf("https://") == 0){
                result = url;
            } else if(url.indexOf("www.") == 0 || url.indexOf("www.") == 0){
                result = "http://" + url;
            } else {
                // the default web address carries a %s placeholder for the doctor's url
                result = strPraxisDefaultUrl.replace("%s", url);
            }
        }

        return result;
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. If no
     * app can handle the intent, a short toast is shown instead of a crash.
     */
    public static void call(Context context, String phoneNumber) {
        Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
        phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
        try {
            context.startActivity(phoneIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.error_call_is_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * False for both null and "".
     */
    public boolean hasPhone() {
        return phone != null && !phone.isEmpty();
    }
}
