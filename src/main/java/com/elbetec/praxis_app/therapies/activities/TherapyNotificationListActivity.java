/*
 * Lists the notifications of one therapy. onCreate reads the therapy_id extra, optionally clears
 * shown notifications, takes the application-wide TherapyFeed and builds the list. onLoaded runs
 * on every onStart and after each reload event: it looks the therapy up again and lists a header,
 * a subheader and one row per notification, or a centered "no_events" message when the therapy is
 * not found. The activity is registered on the EventBus only between onResume and onPause, and a
 * reload event replaces both the global and the local feed. Tapping rows opens TherapyInfoActivity
 * or TherapyNotificationActivity.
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
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.lists.ListInfoSubheader;
import com.elbetec.praxis_app.therapies.TherapiesMessageEvent;
import com.elbetec.praxis_app.therapies.TherapyHeaderListInfo;
import com.elbetec.praxis_app.therapies.TherapyNotificationListInfo;
import com.elbetec.praxis_app.therapies.models.Therapy;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.therapies.models.TherapyNotification;
import com.elbetec.praxis_app.utils.NotificationBuilder;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.LayoutNode;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TherapyNotificationListActivity extends ToolbarActivity {
    static final String TAG = "Therapy";
    public static final String THERAPY_ID = "therapy_id";
    TherapyFeed feed;
    Therapy therapy;
    ListView notificationsList;
    String therapyId;
    private ListAdapter adapter = new ListAdapter();

    /**
     * Routes taps by row type: the header opens the therapy details and a notification row opens
     * that notification, while subheader and empty-message rows do nothing.
     */
    private void onListItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ListInfo listInfo = adapter.getListItem(position);
        if (listInfo != null) {
            if (listInfo instanceof TherapyHeaderListInfo && therapy != null) {
                Intent intent = new Intent(this, TherapyInfoActivity.class);
                intent.putExtra("therapy_id", therapy.getId());
                startActivity(intent);
            } else if (listInfo instanceof TherapyNotificationListInfo) {
                TherapyNotificationListInfo notificationListInfo = (TherapyNotificationListInfo)listInfo;
                // Both ids are needed because TherapyNotificationActivity finishes itself unless
                // it can resolve the therapy and then the notification.
                if (this.therapy != null && notificationListInfo.notification != null) {
                    Intent intent = new Intent(this, TherapyNotificationActivity.class);
                    intent.putExtra("therapy_id", this.therapy.getId());
                    intent.putExtra("therapy_notification_id", notificationListInfo.notification.getId());
                    this.startActivity(intent);
                }
            }
        }
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, so onLoaded can touch the adapter and
     * toolbar directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppEvent(TherapiesMessageEvent event) {
        // Acts only on a "therapies_reloaded" message of type "therapy"; all other therapy events
        // are ignored.
        if (event.type.equals("therapy") && event.message.equals("therapies_reloaded")) {
            // Replace the current feed with the new one.
            MyApplication.instance.therapyfeed = event.feed;
            this.feed = event.feed;
            onLoaded();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        therapyId = intent.getStringExtra("therapy_id");
        // When the clear_notifications extra is true, the messages held by NotificationBuilder are
        // cleared before the list is shown.
        if (intent.getBooleanExtra("clear_notifications", false)) {
            NotificationBuilder.getInstance().clearMessages();
        }
        TherapyFeed feed = MyApplication.instance.therapyfeed;
        if (feed != null) {
            this.feed = feed;
        } else {
            // There is no return here, so the setup below still runs after finish(); onStart, and
            // with it onLoaded, is skipped because finish() was called from onCreate.
            this.finish();
        }

        // Setup the ListView
        notificationsList = new ListView(this);
        notificationsList.setDividerHeight(0);
        notificationsList.setDivider(null);
        notificationsList.setCacheColorHint(Color.TRANSPARENT);
        notificationsList.setSelector(new StateListDrawable());
        notificationsList.setAdapter(adapter);
        notificationsList.setOnItemClickListener((parent, view, position, id) -> {
            onListItemClick(parent, view, position, id);
        });

        LayoutNode node = new LayoutNode(notificationsList);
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
        try {
            // The therapy is looked up again on every call so that a reloaded feed is reflected; a
            // NoSuchElementException from getTherapy replaces the whole list with the empty-state
            // message.
            this.therapy = this.feed.getTherapy(therapyId);
            toolbar.setTitle(therapy.getName());

            TherapyHeaderListInfo headerListInfo = new TherapyHeaderListInfo(therapy);

            list.add(headerListInfo);
            List<TherapyNotification> notifications = therapy.getNotifications();

            // The subheader appears only when there is at least one notification; with none, only
            // the header row is shown.
            if (notifications.size() > 0) {
                ListInfo subHeader = new ListInfoSubheader();
                subHeader.name = "single_therapie_list_title";
                list.add(subHeader);
            }

            for (TherapyNotification notification : notifications) {
                TherapyNotificationListInfo notificationListInfo = new TherapyNotificationListInfo(notification);
                list.add(notificationListInfo);
            }
        } catch (NoSuchElementException e) {
            // Display a header message
            HeaderListinfo headerListInfo = new HeaderListinfo();

            headerListInfo.subtitle = AppHelper.getString("no_events");
            headerListInfo.setCentered();

            list.add(headerListInfo);
        }
        // Update the adapter and redraw the ListView
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause pairs with the registration in onResume, so reload
        // events reach the activity only while it is in the foreground.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the rows from this.feed each time the activity becomes visible.
        onLoaded();
    }
}
