/*
 * Shows the events of one logbook for one day and lets the user add, open or delete them. The
 * logbook uid and the day arrive as intent extras in onCreate, and refresh hands both to the
 * EventsAdapter, which fills the list. A tap opens AddEventActivity for that event, the add button
 * opens it without one, and a long press asks for confirmation before a background delete. An
 * app-wide "lb_changed" message and every onResume trigger refresh again, so the list follows
 * edits made elsewhere. The subscription is kept in a CompositeDisposable and disposed in
 * onDestroy.
 */
package com.elbetec.praxis_app.lzd.schlaf.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.schlaf.EventListInfo;
import com.elbetec.praxis_app.lzd.schlaf.EventsAdapter;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import app.form.layout.CircleIconButton;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import org.greenrobot.greendao.AbstractDao;

import java.util.Date;
import java.util.TimeZone;

public class DayListActivity extends ToolbarActivity {

    private final String TAG = "DayListActivity";
    private EventsAdapter eventsAdapter;
    private LayoutNode listPane;

    /**
     * Holds the logbook-change subscription made in onCreate so onDestroy can drop it with one
     * call.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Both are set once in onCreate from the intent extras and passed together to every adapter
     * reload.
     */
    Logbook logbook;
    Date givenDate;

    /**
     * Called on the main thread after a delete attempt, so the list reloads and no longer shows a
     * flagged entry.
     */
    private void onDeleteFinished(ProgressDialog progressDialog) {
        // The dialog is dismissed before the reload so the progress spinner never covers the
        // refreshed list.
        progressDialog.dismiss();
        eventsAdapter.reload(logbook, givenDate);
    }

    /**
     * Runs on an AsyncTask background thread, so database work stays off the main thread. The row
     * is not removed: it is loaded by id, flagged with isLocalDeleted and saved again.
     */
    private void deleteEvent(EventListInfo eli, ProgressDialog progressDialog) {
        try {
            AbstractDao<Event, Long> eventDao = DBHolder.getInstance().getDefSession().getEventDao();
            Event ev = eventDao.load(eli.event_id);
            ev.isLocalDeleted = Boolean.TRUE;
            eventDao.save(ev);

            // trigger logbook sync
            LogbookSource logbookSource = ServiceLocator.getInstance().getService(LogbookSource.class);
            // The logbook is loaded again by uid to pick the sync path: a single-event sync when
            // isPaedexpert is true, otherwise a scheduled sync of all events.
            if (Logbook.loadLZDLogbook(logbook.uid).isPaedexpert())
                logbookSource.syncLZDEvent(ev);
            else
                logbookSource.scheduleSync(LogbookSource.Type.EVENTS);
            // Dialog and list work must go back to the main thread. On any exception the progress
            // dialog is dismissed and the list is reloaded as well.
            runOnUiThread(() -> onDeleteFinished(progressDialog));
        }catch (Exception ex) {
            ex.printStackTrace();
            runOnUiThread(() -> onDeleteFinished(progressDialog));
        }
    }

    /**
     * Called from the "yes" button of the long-press dialog with the list position that was
     * pressed.
     */
    private void onDeleteConfirmed(int position, DialogInterface dialogInterface, int i) {
        Log.d(TAG, "confirm deletion");
        dialogInterface.dismiss();

        // The progress dialog is created here on the main thread and handed to the background
        // task, which dismisses it through onDeleteFinished.
        ProgressDialog progressDialog = ProgressDialog.show(this, "",
                AppHelper.getString("lzd_logbook_delete_entry_progress"));

        // getListItem may return null for a position with no event entry, in which case nothing is
        // deleted and only the dialog is closed.
        EventListInfo eli = (EventListInfo) eventsAdapter.getListItem(position);
        if (eli != null) {
            AsyncTask.execute(() -> deleteEvent(eli, progressDialog));
        } else {
            // something went wrong
            progressDialog.dismiss();
        }
    }

    /**
     * Passes the logbook uid and the raw "day" extra unchanged but no event_id, unlike
     * onItemClick.
     */
    private void onAddClick(View v) {
        Intent intent = new Intent(DayListActivity.this, AddEventActivity.class);
        intent.putExtra("logbook_id", logbook.uid);
        intent.putExtra("day", getIntent().getStringExtra("day"));
        startActivity(intent);
    }
    /**
     * Rows without an EventListInfo are ignored; otherwise the event id is added to the same
     * extras onAddClick sends.
     */
    private void onItemClick(AdapterView<?> adapterView, View row, int position, long l) {
        EventListInfo eli = (EventListInfo)eventsAdapter.getListItem(position);
        if (eli != null) {
            Intent intent = new Intent(DayListActivity.this,
                    AddEventActivity.class);
            intent.putExtra("logbook_id", logbook.uid);
            intent.putExtra("event_id", eli.event_id);
            intent.putExtra("day", getIntent().getStringExtra("day"));
            startActivity(intent);
        }
    }

    private void onListError(Throwable e) {
        Log.e(TAG, "got error in schlaf listview: " + e.getMessage());
        e.printStackTrace();
    }

    private void onLogbookChangeFinished() {
        Log.d(TAG, "lb_changed handler finished");
    }

    /**
     * Shows a yes/cancel dialog; only "yes" reaches onDeleteConfirmed, while cancel just closes
     * the dialog.
     */
    private boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long l) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set the message show for the Alert time
        builder.setMessage(AppHelper.getString("lzd_confirm_entry_deletion"));

        // Set the positive button. The user clicks the
        // button
        builder.setPositiveButton(AppHelper.getString("yes"), (dialog, which) -> {
            onDeleteConfirmed(position, dialog, which);
        });

        builder.setNegativeButton(AppHelper.getString("cancel"), (dialog, which) -> {
            dialog.cancel();
        });
        builder.show();

        // Returning true marks the long press as consumed, so no ordinary item click follows it.
        return true;
    }

    /**
     * The message content is not used; any matching message leads to a full reload.
     */
    private void onLogbookMessage(AppMessageEvent appMessage) {
        refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If no logbook can be loaded here, refresh returns early and the list stays empty.
        logbook = Logbook.loadLZDLogbook(getIntent().getStringExtra("logbook_id"));
        // The "day" extra is read as year, month and day digits in the device time zone, so
        // givenDate is that day in local time.
        givenDate = DateHelper.parse(getIntent().getStringExtra("day"),
                "yyyyMMdd", DateHelper.locale_en_US_POSIX,
                TimeZone.getDefault());

        LayoutNode headNode = new LayoutNode(this);
        root.appendChild(headNode);
        headNode.applyStyles(".darkBar");
        headNode.setFlexDirection(YogaFlexDirection.ROW);
        headNode.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(10));
        headNode.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(5));

        LayoutNode captionSpace = new LayoutNode();
        headNode.appendChild(captionSpace);
        // The empty flexible spacer takes all free width and pushes the add button to the right
        // end of the bar.
        captionSpace.setFlex(1);

        CircleIconButton addButton = new CircleIconButton(this);
        headNode.appendChild(addButton.getLayout());
        addButton.setCaption("\uE148");
        addButton.applyCaptionStyles("label.icon.bigIcon.white");
        addButton.setOnClickListener(v -> {
            onAddClick(v);
        });

        ListView listView = new ListView(this);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        // No dividers, a transparent cache hint and an empty StateListDrawable as selector, so
        // rows show no separator lines and no pressed highlight.
        listView.setCacheColorHint(0);
        listView.setSelector(new StateListDrawable());

        listPane = new LayoutNode(listView);
        root.appendChild(listPane);
        // Flex 1 lets the list fill all height left below the head bar.
        listPane.setFlex(1);
        listPane.setDisplay(YogaDisplay.FLEX);

        listView.setAdapter(eventsAdapter = new EventsAdapter());
        listView.setOnItemClickListener((adapterView, row, position, l) -> {
            onItemClick(adapterView, row, position, l);
        });
        listView.setOnItemLongClickListener((adapterView, v, position, l) -> onItemLongClick(adapterView, v, position, l));

        // Only messages with text "lb_changed" and type "lb" pass; they are moved to the main
        // thread because refresh touches the toolbar and the adapter.
        Disposable lbChangeSub = ServiceLocator.getInstance().getService(AppMessageService.class)
                .getSubject()
                .filter(appMessage -> appMessage.message.equals("lb_changed") && ((AppMessageEvent)appMessage).type.equals("lb"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(appMessage -> {
                            onLogbookMessage(appMessage);
                        },
                        e -> {
                            onListError(e);
                        },
                        () -> onLogbookChangeFinished());
        compositeDisposable.add(lbChangeSub);

        attachLayoutListeners();

        // The Yoga root view fills the whole content area; its layout is computed in the layout
        // callbacks below.
        addContentView(root.view,
                new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));

        // Fills the list as soon as the screen is built, before the first layout pass.
        refresh();
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // The Yoga tree is computed for the actual view size and then applied to the Android
        // views; onLayoutChange repeats this whenever the size changes.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "on Resume");
        // Reloading on each resume picks up events added or changed in AddEventActivity after
        // returning from it.
        refresh();
    }

    @Override
    public void onDestroy() {
        // stop listening for logbook changes once the screen is gone
        compositeDisposable.dispose();
        super.onDestroy();
    }

    public void refresh() {
        // Without a logbook there is nothing to title or load, so the toolbar and the list are
        // left unchanged.
        if (logbook == null) return;

        toolbar.setTitle(logbook.name);

        eventsAdapter.reload(logbook, givenDate);
    }
}
