/*
 * Shows the details of one therapy taken from the application-wide TherapyFeed. onCreate looks up
 * the therapy by the therapy_id extra and places a flex-filling ListView inside the root layout
 * node. onStart then fills the adapter with a header row, a note row and one row per phase. The
 * activity finishes itself when no feed is loaded or the id is not found, and each layout pass
 * recomputes the root node's layout for the new size.
 */
package com.elbetec.praxis_app.therapies.activities;

import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.widget.ListView;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.TherapyHeaderListInfo;
import com.elbetec.praxis_app.therapies.TherapyNoteListInfo;
import com.elbetec.praxis_app.therapies.TherapyPhaseListInfo;
import com.elbetec.praxis_app.therapies.models.Therapy;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.therapies.models.TherapyPhase;

import app.form.layout.LayoutNode;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class TherapyInfoActivity extends ToolbarActivity {
    public static final String THERAPY_ID_KEY = "therapy_id";
    TherapyFeed feed;
    Therapy therapy;
    String therapyId;
    private ListView listView;
    private ListAdapter adapter = new ListAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same key as THERAPY_ID_KEY; a missing extra yields null, which is passed to
        // getTherapy as it is.
        therapyId = getIntent().getStringExtra("therapy_id");
        TherapyFeed feed = MyApplication.instance.therapyfeed;
        if (feed != null) {
            this.feed = feed;

            try {
                therapy = this.feed.getTherapy(therapyId);
            } catch(NoSuchElementException e) {
                // Because finish() is called from onCreate, onStart and with it onLoaded never
                // run, so the list is never filled for an unknown therapy.
                finish();
                return;
            }

            // Setup the ListView
            listView = new ListView(this);
            listView.setDividerHeight(0);
            listView.setDivider(null);
            listView.setCacheColorHint(Color.TRANSPARENT);
            // An empty StateListDrawable removes the default pressed and selection highlight.
            listView.setSelector(new StateListDrawable());
            listView.setAdapter(adapter);

            LayoutNode node = new LayoutNode(listView);
            // Flex 1 makes the list fill the remaining space of the root node.
            node.setFlex((float)1.0);
            root.appendChild(node);

            attachLayoutListeners();
            addContentView(root.view, new YogaLayout.LayoutParams(-1, -1));
        } else {
            finish();
        }
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    public void onLoaded() {
        List<ListInfo> list = new ArrayList<>();
        toolbar.setTitle(therapy.getName());

        TherapyHeaderListInfo headerListInfo = new TherapyHeaderListInfo(therapy);
        // Icon and arrow are turned off because this activity sets no click listener, so the
        // header leads nowhere.
        headerListInfo.hasIcon = false;
        headerListInfo.hasArrow = false;
        list.add(headerListInfo);

        TherapyNoteListInfo noteListInfo = new TherapyNoteListInfo(therapy.note);
        list.add(noteListInfo);

        for (TherapyPhase phase : therapy.phases) {
            TherapyPhaseListInfo phaseListInfo = new TherapyPhaseListInfo(phase);
            list.add(phaseListInfo);
        }
        // Update the adapter and redraw the ListView
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilding in onStart refreshes the rows each time the activity becomes visible again.
        onLoaded();
    }
}
