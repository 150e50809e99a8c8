/*
 * Supplies the doctor groups named in the whitespace-separated "doctor_groups" string. Each group
 * is shown as a label in the list_role row layout, and `getKey` returns the key of the group at a
 * position.
 */
package com.elbetec.praxis_app.doctors.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.model.DoctorGroup;

import de.elbetec.libs.common.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends BaseAdapter {
     private List<DoctorGroup> groups = new ArrayList<>();


    public GroupAdapter() {
        String sgroups = AppHelper.getString("doctor_groups");
        // Each token becomes one DoctorGroup together with a running index that starts at 1, e.g.
        // three tokens get 1, 2 and 3 in order.
        String []ar = sgroups.split("\\s+");
        long idx = 0;
        for(String x : ar) {
            idx++;
            groups.add(new DoctorGroup(x, idx));
        }
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the group's id field.
        return ((DoctorGroup)getItem(position)).id;
    }

    public String getKey(int pos) {
        return groups.get(pos).key;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row is inflated only when there is no view to reuse; the label text is set on every
        // call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_role, parent, false);
        }
        DoctorGroup gt = (DoctorGroup)getItem(position);
        TextView label = (TextView)convertView.findViewById(R.id.label);
        label.setText(gt.name);

        return convertView;
    }
}
