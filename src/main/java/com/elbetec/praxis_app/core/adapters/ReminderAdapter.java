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
        // Each entry must hold "title:text"; without a colon, mStrings[1] throws. Parts after a
        // second colon are not shown.
        String string = list[position];
        String[] mStrings = string.split(":");

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = inflater.inflate(R.layout.reminder_item, parent, false);

        TextView mText = mView.findViewById(R.id.title);
        TextView mText2 = mView.findViewById(R.id.text);

        mText.setText(mStrings[0].trim());
        mText2.setText(mStrings[1].trim());
        return mView;
    }
}
