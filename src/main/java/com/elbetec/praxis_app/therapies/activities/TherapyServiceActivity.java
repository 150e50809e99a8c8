/*
 * Shows the current account's therapies in a swipe-to-refresh list. Tapping a therapy opens its
 * notification list, and a long press offers to cancel it. Data arrives asynchronously: load and
 * the refresh gesture start TherapyFeed.reload, which answers by posting a TherapiesMessageEvent
 * on the EventBus. onAppEvent, registered only between onStart and onStop, stores the delivered
 * feed both here and in MyApplication.instance.therapyfeed and rebuilds the adapter through
 * showTherapies. The feed field, the application's shared feed and the progress dialog are the
 * state these paths share, and the LayoutNode tree under the inherited root is recalculated on
 * every size change.
 */
package com.elbetec.praxis_app.therapies.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.TherapiesMessageEvent;
import com.elbetec.praxis_app.therapies.TherapyListInfo;
import com.elbetec.praxis_app.therapies.models.Therapy;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.LayoutNode;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TherapyServiceActivity extends ToolbarActivity{
    private final String TAG = "TherapyServiceActivity";
    /**
     * Progress dialog for a running cancel request; set only by the confirm handler in
     * deleteTherapy and dismissed in onAppEvent, so it is still null when a reload event arrives
     * before any cancel.
     */
    private ProgressDialog progress;
    /**
     * Feed currently shown; null until a reload result arrives or until the application already
     * holds one when load runs.
     */
    private TherapyFeed feed;
    /**
     * Created with the activity so it already exists when onCreate attaches it to the list view.
     */
    private ListAdapter adapter = new ListAdapter();

    /**
     * Tap handler: only rows that are TherapyListInfo with a non-null therapy open
     * TherapyNotificationListActivity, passing the therapy id as the "therapy_id" extra; the
     * header row and the empty-state row are ignored.
     */
    private void openNotificationList(AdapterView<?> listView, View view, int position, long id) {
        final ListInfo item = adapter.getListItem(position);
        if (item == null)
            return;

        if (item instanceof  TherapyListInfo) {
            TherapyListInfo listinfo = (TherapyListInfo)item;
            if (listinfo.therapy == null)
                return;

            Intent intent = new Intent(view.getContext(), TherapyNotificationListActivity.class);
            intent.putExtra("therapy_id", listinfo.therapy.id);
            startActivity(intent);
        }
    }

    /**
     * Long-press handler that asks to cancel the pressed therapy. It returns true for every
     * existing row, header included, so the long press counts as consumed; it returns false only
     * when the adapter has no item at that position.
     */
    private boolean onLongClickItem(AdapterView<?> listView, View view, int position, long id) {
        final ListInfo item = adapter.getListItem(position);
        if (item == null)
            return false;

        if (item instanceof  TherapyListInfo) {
            TherapyListInfo listinfo = (TherapyListInfo)item;
            if (listinfo.therapy != null)
                deleteTherapy(listinfo.therapy);
        }

        return true;
    }

    /**
     * Starts an asynchronous reload and meanwhile shows whatever feed MyApplication already holds;
     * the fresh result comes later through onAppEvent. With no cached feed the list stays as it is
     * until that event.
     */
    private void load() {
        TherapyFeed.reload();
        TherapyFeed feed = MyApplication.instance.therapyfeed;
        if(feed != null) {
            this.feed = feed;
            showTherapies();
        }
    }

    private void showTherapies() {
        // Nothing is built until the account is ready; the next reload event calls this again.
        if(!MyApplication.instance.getAccount().isReady) {
            return;
        }
        List<ListInfo> list = new ArrayList<ListInfo>();

        Log.d(TAG, "reloading therapies from database");
        // The header row always comes first, so therapy rows start at adapter position 1.
        HeaderListinfo info = new HeaderListinfo();
        info.subtitle =  AppHelper.getString("therapy_list_info");
        list.add(info);
        if (feed!= null && !feed.getTherapies().isEmpty()) {
            Log.d(TAG, "new count: " + feed.getTherapies().size());

            for (Therapy therapy : feed.getTherapies()) {
                list.add(new TherapyListInfo(therapy));
            }

        } else {
            // With no feed or no therapies, one TherapyListInfo holding null acts as the
            // empty-state row; both click handlers skip it because its therapy is null.
            TherapyListInfo therapyListinfo = new TherapyListInfo(null);
            list.add(therapyListinfo);
        }

        // Replaces all rows at once; notifyDataSetChanged makes the list view redraw from the new
        // items.
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the yes button shows the progress dialog and sends the cancel request; "no" just closes
     * the dialog. The result comes back as events: "cannot_cancel_therapy" leads to an error
     * dialog in onAppEvent, while a successful cancel triggers a reload whose "therapies_reloaded"
     * event dismisses the progress and refreshes the list.
     */
    public void deleteTherapy(final Therapy therapy) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.therapie_delete_request);
        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                progress = ProgressDialogHelper.show(TherapyServiceActivity.this, AppHelper.getString("therapy_delete_progress_text"));
                TherapyFeed.deleteTherapy( therapy.id);
            }
        });
        builder.show();
    }

    /**
     * Delivered on the main thread (ThreadMode.MAIN), so views and dialogs are touched directly.
     * Only two messages of type "therapy" are acted on; others, such as "cannot_reload_therapies"
     * or "therapy_cancelled", are only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppEvent(TherapiesMessageEvent event) {
        Log.d(TAG, "app event therapies!");
        if (event.type.equals("therapy") && event.message.equals("therapies_reloaded") ) {
            ProgressDialogHelper.dismiss(progress);
            // Stored here and in the application so that load and the refresh gesture see this
            // feed next time.
            this.feed = event.feed;
            MyApplication.instance.therapyfeed= feed;
            showTherapies();
        }

        // A failed cancel closes the progress dialog and shows a fixed error text; the description
        // carried in the event is not displayed.
        if (event.type.equals("therapy") && event.message.equals("cannot_cancel_therapy") ) {
            ProgressDialogHelper.dismiss(progress);
            final AlertDialog.Builder builder = new AlertDialog.Builder(TherapyServiceActivity.this);
            builder.setMessage(R.string.error_therapie_delete);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The refresh layout is a flex child of root that fills the remaining space in a column,
        // with the list view as its only child.
        final SwipeRefreshLayout mSwipeRefreshLayout = new SwipeRefreshLayout (this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primaryColor, R.color.primaryDarkColor);
        final LayoutNode refreshNode = new LayoutNode(mSwipeRefreshLayout);
        refreshNode.setFlex(1f);
        refreshNode.setFlexDirection(YogaFlexDirection.COLUMN);
        refreshNode.setAlignItems(YogaAlign.STRETCH);
        root.appendChild(refreshNode);


        //add listview
        final ListView listView = new ListView(this);
        // No dividers, no cache color hint and an empty StateListDrawable selector, so rows draw
        // without separators or a pressed highlight.
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setCacheColorHint(0);
        listView.setSelector(new StateListDrawable());

        final LayoutNode listNode = new LayoutNode(listView);
        listNode.setFlex(1f);
        refreshNode.appendChild(listNode);

        listView.setAdapter(adapter);
        // Compares the therapy count before and after: it starts a reload, adopts MyApplication's
        // feed if one exists and calls load only when the count differs. For example, with 3 rows
        // shown and an application feed of 4, load runs; with 3 and 3 only the spinner stops.
        // Newer data still arrives later through onAppEvent.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // oldcount is 0 when nothing has been loaded yet.
                int oldcount = feed != null ? feed.getTherapies().size() : 0;
                int newcount = oldcount;

                TherapyFeed.reload();
                TherapyFeed feed = MyApplication.instance.therapyfeed;
                if(feed != null)
                    TherapyServiceActivity.this.feed = feed;

                if (TherapyServiceActivity.this.feed != null && oldcount != TherapyServiceActivity.this.feed.getTherapies().size())
                    load();

                // Stops the spinner at once, without waiting for the reload event.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> openNotificationList(parent, view, position, id));
        listView.setOnItemLongClickListener((parent, view, position, id) -> onLongClickItem(parent, view, position, id));
        attachLayoutListeners();
        // Adds root's view as full-screen content on top of what ToolbarActivity has already set.
        this.addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Both size callbacks recompute the Yoga layout of the whole root tree for the new size and
     * then apply it to the views.
     */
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

    /**
     * Registers before load so this subscriber is in place for the reload event. Events posted
     * while the activity is stopped are not delivered here, and the next onStart calls load again.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        load();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

}
