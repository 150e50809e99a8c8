/*
 * Shows a single notification of a therapy. onCreate resolves the therapy and then the
 * notification from the application-wide TherapyFeed using the therapy_id and
 * therapy_notification_id extras, sets the toolbar title to the notification's amount and builds
 * the list. onStart fills that list with the therapy header, a date-and-amount detail row and the
 * therapy note. Any failed lookup finishes the activity before the list is built, and tapping the
 * header opens TherapyInfoActivity for the same therapy.
 */
package com.elbetec.praxis_app.therapies.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.TherapyHeaderListInfo;
import com.elbetec.praxis_app.therapies.TherapyMessageDetailListInfo;
import com.elbetec.praxis_app.therapies.TherapyNoteListInfo;
import com.elbetec.praxis_app.therapies.models.Therapy;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.therapies.models.TherapyNotification;
import com.elbetec.praxis_app.utils.DateHelper;

import app.form.layout.LayoutNode;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TimeZone;

public class TherapyNotificationActivity extends ToolbarActivity {
    public static final String THERAPY_KEY = "therapy_id";
    public static final String THERAPY_NOTIFICATION_KEY = "therapy_notification_id";
    TherapyFeed feed;
    Therapy therapy;
    String therapyId;
    String notificationId;
    TherapyNotification notification;
    private ListAdapter adapter = new ListAdapter();

    /**
     * Only a tap on the header row with a resolved therapy navigates; taps on the other rows do
     * nothing.
     */
    private void onListItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ListInfo listInfo = adapter.getListItem(position);
        if (listInfo != null) {
            if (listInfo instanceof TherapyHeaderListInfo && therapy != null) {
                Intent intent = new Intent(this, TherapyInfoActivity.class);
                // Passes the id under the key that TherapyInfoActivity reads in onCreate.
                intent.putExtra("therapy_id", therapy.getId());
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        notificationId = intent.getStringExtra("therapy_notification_id");
        therapyId = intent.getStringExtra("therapy_id");
        TherapyFeed feed = MyApplication.instance.therapyfeed;
        if (feed != null) {
            this.feed = feed;
            try {
                therapy = feed.getTherapy(therapyId);
                // Covers a feed that returns null rather than throwing for an unknown id.
                if (therapy == null) {
                    finish();
                    return;
                }

                // The catch below covers this lookup too, so a NoSuchElementException from
                // getNotification also finishes the activity.
                notification = therapy.getNotification(notificationId);
            } catch(NoSuchElementException e) {
                // Because finish() is called from onCreate, onStart and thus onLoaded never run
                // after a failed lookup.
                finish();
                return;
            }
        } else {
            finish();
            return;
        }

        // Reached only after the therapy and notification lookups succeeded.
        toolbar.setTitle(notification.getAmount());

        // Setup the ListView
        ListView list = new ListView(this);
        list.setDividerHeight(0);
        list.setDivider(null);
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setSelector(new StateListDrawable());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, listView, position, itemId) -> {
            onListItemClick(parent, listView, position, itemId);
        });

        LayoutNode node = new LayoutNode(list);
        node.setFlex((float)1.0);
        root.appendChild(node);

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(-1, -1));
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

        // The header keeps its default icon and arrow because tapping it opens
        // TherapyInfoActivity.
        TherapyHeaderListInfo headerListInfo = new TherapyHeaderListInfo(therapy);
        list.add(headerListInfo);

        // Uses the same dd.MM.yyyy HH:mm pattern, POSIX locale and default time zone as
        // TherapyNotificationListInfo, so the detail row matches the row tapped in the
        // notification list.
        String subtext = DateHelper.format(notification.getDate(), "dd.MM.yyyy HH:mm", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
        TherapyMessageDetailListInfo messageDetailListInfo = new TherapyMessageDetailListInfo(subtext, notification.getAmount());
        list.add(messageDetailListInfo);

        TherapyNoteListInfo noteListInfo = new TherapyNoteListInfo(therapy.note);
        list.add(noteListInfo);

        // Update the adapter and redraw the ListView
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rows are rebuilt each time the activity becomes visible, reading the notification
        // resolved in onCreate.
        onLoaded();
    }
}
