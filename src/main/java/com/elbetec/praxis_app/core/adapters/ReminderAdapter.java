/*
 * Shows an array of "title:text" strings as rows of the reminder_item layout, with title and text
 * each in its own TextView.
 */
package com.elbetec.praxis_app.core.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elbetec.praxis_app.R;

public class ReminderAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private final String[] list;

    public ReminderAdapter(Activity activity, String[] list) {
        super(activity, R.layout.reminder_item, list);
        this.activity = activity;
        this.list = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each entry must hold "title:text"; without a colon, parts[1] throws. Parts after a
        // second colon are not shown.
        String entry = list[position];
        String[] parts = entry.split(":");

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the list adds the returned row itself; parent is passed
        // only for layout parameters.
        View mView = inflater.inflate(R.layout.reminder_item, parent, false);

        TextView titleView = mView.findViewById(R.id.title);
        TextView textView = mView.findViewById(R.id.text);

        // trim drops spaces around the colon: "Pills : twice daily" shows "Pills" and "twice
        // daily".
        titleView.setText(parts[0].trim());
        textView.setText(parts[1].trim());
        return mView;
    }
}
