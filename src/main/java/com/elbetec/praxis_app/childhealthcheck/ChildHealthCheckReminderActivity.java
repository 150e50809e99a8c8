/*
 * Shows the entries of the "checks" string array in a ListView placed in the Yoga root below the
 * toolbar. Tapping an entry takes the text before its first colon, lowercases it, and passes it as
 * "view_url" to TextViewActivity. The Yoga tree is recalculated and applied on the first layout
 * pass and again on every size change.
 */
package com.elbetec.praxis_app.childhealthcheck;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.adapters.ReminderAdapter;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.LayoutNode;

import java.util.Locale;

public class ChildHealthCheckReminderActivity extends ToolbarActivity {
    /**
     * Kept as a field so the click handler can read the tapped item's text.
     */
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle(AppHelper.getString("app_name"));

        ListView v = new ListView(this);
        // No divider, no cache color hint, and an empty StateListDrawable as selector, so rows
        // show no separators or built-in press highlight.
        v.setDivider(null);
        v.setDividerHeight(0);
        v.setCacheColorHint(0);
        v.setSelector(new StateListDrawable());
        LayoutNode lFrLog = new LayoutNode(v);
        lFrLog.setFlex(1f);
        root.appendChild(lFrLog);

        v.setOnItemClickListener((a,b,c,d) -> this.onReminderItemClick(a,b,c,d));

        String[] elements = getResources().getStringArray(R.array.checks);
        adapter = new ReminderAdapter(this, elements);
        v.setAdapter(adapter);

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }


    private void onReminderItemClick(AdapterView<?> parent, View view, int position, long id ) {
        if (adapter!=null) {
            // Example: an entry "U1: first check" yields "u1". An entry starting with ":" yields
            // "", which the isEmpty check skips. The German locale fixes the lowercasing rules
            // regardless of device locale.
            String name = adapter.getItem(position).split(":")[0].toLowerCase(Locale.GERMANY);
            if (!name.isEmpty()) {
                Intent intent = new Intent(this, TextViewActivity.class);
                intent.putExtra("view_url", name);
                this.startActivity(intent);
            }
        }
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // calculateLayout computes sizes for the given bounds, and apply then pushes them onto the
        // Android views; both are repeated in onLayoutChange.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
