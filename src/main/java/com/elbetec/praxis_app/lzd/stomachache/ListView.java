/*
 * Builds the stomach-ache logbook screen. It has a top bar with list, graph, info and add buttons,
 * a list pane backed by EventsAdapter, and a graph pane that shows one Monday-based week in a
 * BarGraphView with previous and next week arrows. The state field picks the visible pane:
 * changePane applies it, and refresh loads data only for that pane. A tap on an event opens
 * AddEventActivity for that event, and a long tap asks for confirmation before marking the event
 * deleted on a background thread. An "lb_changed" app message refreshes the screen, and saveState
 * and restoreState carry the pane and graph date as JSON.
 */
package com.elbetec.praxis_app.lzd.stomachache;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.stomachache.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.stomachache.ui.BarGraphView;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.CircleIconButton;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;
import app.form.layout.LayoutHost;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONObject;

public class ListView extends LZD_View {

    private static final String TAG = "logbook.Startview";

    private app.form.layout.LayoutNode listPane;
    private app.form.layout.LayoutNode graphPane;
    private BarGraphView graphView;
    private CircleIconButton buttonBar;
    private CircleIconButton buttonList;
    private CircleIconButton buttonInfo;




    /**
     * Any moment inside the week the graph shows. updateGraph snaps it to that week's Monday, and
     * the arrow buttons move it 7 days at a time.
     */
    private Date currentGraphDate = new Date();

    private CircleIconButton toggleButton;
    private TextLabel bbarLbl;

    /**
     * Persisted as "pane_state". changePane and refresh treat any value other than 0 as the graph
     * pane.
     */
    public int state = 0; // 0 - list | 1 - graph

    private EventsAdapter eventsAdapter;

    public ListView(Logbook lb, LZD_LogbookActivity logbookActivity) {
        super(lb, logbookActivity);
    }

    /**
     * Runs on the UI thread after a deletion attempt. The reload queries only rows whose
     * IsLocalDeleted is false, so a deleted event drops out of the list.
     */
    private void dismissAndReload(ProgressDialog pd) {
        pd.dismiss();
        this.eventsAdapter.reload(this.getLogbook());
    }

    /**
     * Called with null from onAttachToLayout and restoreState to apply the current state
     * unchanged. A click on the list or graph button sets state first; the info button has its own
     * handler and never reaches here.
     */
    private void changePane(View view) {

        if(view == this.buttonList) {
            Log.d(TAG, "b1 clicked!");
            this.state = 0;
        }

        if(view == this.buttonBar) {
            Log.d(TAG, "b2 clicked");
            this.state = 1;
        }

        if (this.state == 0) {
            this.listPane.setDisplay(YogaDisplay.FLEX);
            this.graphPane.setDisplay(YogaDisplay.NONE);
        } else {
            this.listPane.setDisplay(YogaDisplay.NONE);
            this.graphPane.setDisplay(YogaDisplay.FLEX);
        }
        // refresh runs after the display switch, so it loads the pane that has just become
        // visible, not the one that was hidden.
        this.refresh();

        // The layout is reapplied from the parent node so the display change takes effect. The
        // parent is null while the view is not attached, and then this step is skipped.
        app.form.layout.LayoutNode root = (app.form.layout.LayoutNode) getLayout().getParent();
        if (root != null) {
            root.applyToChildren();
        }

    }

    /**
     * Runs on an AsyncTask thread. The event is soft-deleted by setting isLocalDeleted and saving,
     * so the row stays in the database for the sync calls below. Paedexpert logbooks sync this one
     * event directly, and the others schedule a sync of all events.
     */
    private void deleteEvent(EventListInfo eis, ProgressDialog pd) {

        try {

            AbstractDao<Event,Long> eventDao = DBHolder.getInstance().getDefSession().getEventDao();

            Event da = eventDao.load(eis.event_id);
            da.isLocalDeleted = true;
            eventDao.save(da);

            LogbookSource ls = ServiceLocator.getInstance().getService(LogbookSource.class);
            if (this.getLogbook().isPaedexpert()) {
                ls.syncLZDEvent(da);
            } else {
                ls.scheduleSync(LogbookSource.Type.EVENTS);
            }

            // Database work happens off the UI thread, but dismissing the dialog and reloading the
            // adapter must run on it.
            this.getLogbookActivity().runOnUiThread(()->this.dismissAndReload(pd));

        } catch (Exception e) {
            e.printStackTrace();
            // The failure path also dismisses and reloads, so the progress dialog is closed
            // whichever way the deletion ends.
            this.getLogbookActivity().runOnUiThread(()->this.dismissAndReload(pd));
        }


    }

    /**
     * The progress dialog is shown before the background task starts and is closed later by
     * dismissAndReload inside deleteEvent.
     */
    private void onDeleteConfirmed(ListInfo li, DialogInterface dialog, int which) {

        Log.d(TAG, "confirm deletion");
        dialog.dismiss();

        ProgressDialog pd = ProgressDialog.show(this.getLogbookActivity(), "", AppHelper.getString("lzd_logbook_delete_entry_progress"));

        final EventListInfo eis = (EventListInfo)li;

        // A null item never starts a task, so the dialog is closed here at once.
        if (li != null) {
            AsyncTask.execute(() -> deleteEvent(eis, pd));
        } else {
            pd.dismiss();
        }


    }

    private void onInfoClicked(View view) {

        Intent i = new Intent(this.getLogbookActivity(), TextViewActivity.class);
        i.putExtra("view_url", "lzd_stomachache_info");
        this.getLogbookActivity().startActivity(i);

    }

    private void onAddClicked(View view) {
        Intent intent = new Intent(this.getLogbookActivity(), AddEventActivity.class);
        intent.putExtra("logbook_id", this.getLogbook().uid);
        this.getLogbookActivity().startActivity(intent);

    }

    /**
     * Moves the graph one week forward. Example: a Wednesday plus 7 days is the next Wednesday,
     * which updateGraph then snaps to that week's Monday.
     */
    private void onNextWeekClicked(View view) {
        currentGraphDate = DateHelper.addDays(currentGraphDate, 7);
        updateGraph();
    }

    private void onAppMessage(AppMessageEvent e) {
        this.refresh();
    }


    /**
     * Only event rows open the editor; header rows are ignored. The event_id extra is what
     * distinguishes editing from onAddClicked, which sends only logbook_id.
     */
    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {

        ListInfo li = eventsAdapter.getListItem(position);
        if (li instanceof EventListInfo) {
            EventListInfo eli = (EventListInfo)li;
            if (eli != null) {
                Intent intent = new Intent(this.getLogbookActivity(), AddEventActivity.class);
                intent.putExtra("logbook_id", this.getLogbook().uid);
                intent.putExtra("event_id", eli.event_id);
                this.getLogbookActivity().startActivity(intent);
            }
        }


    }


    /**
     * Loads the events of one week into the graph and sets the range label above it. The range
     * starts at midnight on the Monday chosen by DateHelper.nearestMonday and ends 7 days later
     * minus one second, on Sunday at 23:59:59. Both bounds are inclusive in the query.
     */
    private void updateGraph() {

        Date start_day = DateHelper.clearTime(currentGraphDate, TimeZone.getDefault());


        start_day = DateHelper.nearestMonday(start_day);
        Date end_day = DateHelper.addDays(start_day, 7);
        end_day = DateHelper.addSeconds(end_day, -1);

        Log.d(TAG, "grp: events begin: "+start_day+" and end: "+end_day);

        String startStr = "";
        // The months are compared as numbers, so the locale does not matter here. Example: a week
        // from the 3rd to the 9th of the same month gives "3. - ", and the end part then adds the
        // month and year. A week that crosses months also puts the German month name after the
        // start day.
        if (DateHelper.format(start_day, "M", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()).equals(DateHelper.format(end_day, "M", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()))) {
            startStr = DateHelper.format(start_day, "d. - ", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
        } else {
            startStr = DateHelper.format(start_day, "d. MMM - ", Locale.GERMANY, TimeZone.getDefault());
        }

        String endStr = DateHelper.format(end_day, "d. MMM yyyy", Locale.GERMANY, TimeZone.getDefault());

        bbarLbl.setLabelText(startStr+endStr);

        // Tells BarGraphView which week the dates belong to.
        graphView.start_day = start_day;

        // Keyed by start time, so events with the same start keep only the last one. The query
        // runs newest first; the graph only uses each day's maximum, so the order does not matter.
        LinkedHashMap<Date, Event> sortedEvents = new LinkedHashMap<>();


        try {

            AbstractDao<Event, Long> eventDao = DBHolder.getInstance().getDefSession().getEventDao();

            // If the logbook is no longer available, no query runs and the graph receives an empty
            // map.
            Logbook lb = this.logbook.get();
            if (lb != null) {
                QueryBuilder<Event> qbo = eventDao.queryBuilder();
                qbo.where(EventDao.Properties.Logbook_id.eq(lb.uid),
                        EventDao.Properties.IsLocalDeleted.eq(false),
                        EventDao.Properties.Start.ge(start_day),
                        EventDao.Properties.Start.le(end_day)
                );
                qbo.orderDesc(EventDao.Properties.Start);
                List<Event> events = qbo.list();

                for (Event ev : events) {
                    sortedEvents.put(ev.start, ev);
                }

            }

        } catch (Exception e) {
            // On a query failure the graph still gets the map, which is empty or holds only the
            // entries put before the failure.
            e.printStackTrace();
        }



        Log.d(TAG, "got "+sortedEvents.size()+"events");
        // Now update the graph view
        graphView.dates = sortedEvents;
        // invalidate makes BarGraphView redraw with the new dates and start_day.
        graphView.invalidate();


    }

    /**
     * Returning true consumes the long click, so the normal item click does not also fire.
     * Non-event rows return false and get no dialog.
     */
    private boolean onItemLongClicked(AdapterView<?> parent, View view, int position, long id) {

        ListInfo li = eventsAdapter.getListItem(position);
        if (li instanceof EventListInfo) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this.getLogbookActivity());
            builder.setMessage(AppHelper.getString("lzd_confirm_entry_deletion"));
            // The selected row object is captured here and passed on to the deletion once the user
            // confirms.
            builder.setPositiveButton(R.string.yes, (dialog, which)-> onDeleteConfirmed(li, dialog, which));
            builder.setNegativeButton(R.string.cancel, (dialog, which)-> dialog.cancel());
            builder.show();
            return true;

        } else {
            return false;
        }

    }

    /**
     * Moves the graph one week back, mirroring onNextWeekClicked.
     */
    private void onPrevWeekClicked(View view) {
        currentGraphDate = DateHelper.addDays(currentGraphDate, -7);
        updateGraph();
    }

    /**
     * Builds the whole view tree. The order of appendChild calls fixes the on-screen order: button
     * bar, then list pane, then graph pane. All fields used by changePane, refresh and updateGraph
     * are assigned here, so those methods rely on this running first.
     */
    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();

        app.form.layout.LayoutNode root = this.layout;

        root.setFlex(1);

        app.form.layout.LayoutNode fv =  new app.form.layout.LayoutNode();
        fv.setFlex(1);
        fv.setFlexDirection(YogaFlexDirection.COLUMN);
        fv.setAlignItems(YogaAlign.STRETCH);


        /* construct bar for buttons */
        LayoutHost bbar = new LayoutHost(getContext());
        app.form.layout.LayoutNode bn = bbar.getLayout();
        root.appendChild(bn);

        bn.applyStyles(".darkBar");
        bn.setFlexDirection(YogaFlexDirection.ROW);
        bn.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(10));
        bn.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(5));

        this.buttonList = new CircleIconButton(getContext());
        app.form.layout.LayoutNode bbarButton1Node = this.buttonList.getLayout();

        bbar.getLayout().appendChild(bbarButton1Node);
        this.buttonList.setCaption("\ue80d");
        this.buttonList.applyCaptionStyles("label.iconCamera.bigIcon.white");
        this.buttonList.setOnClickListener((view)->changePane(view));
        this.buttonBar = new CircleIconButton(getContext());
        app.form.layout.LayoutNode bbarButton2Node = this.buttonBar.getLayout();
        bbar.getLayout().appendChild(bbarButton2Node);
        this.buttonBar.setCaption("\ue815");
        this.buttonBar.applyCaptionStyles("label.iconCamera.bigIcon.white");
        this.buttonBar.setOnClickListener((view)-> this.changePane(view));

        this.buttonInfo = new CircleIconButton(getContext());
        app.form.layout.LayoutNode bbarButton3Node = this.buttonInfo.getLayout();
        bbar.getLayout().appendChild(bbarButton3Node);
        this.buttonInfo.setCaption("\ue88f");
        this.buttonInfo.applyCaptionStyles("label.icon.bigIcon.white");
        buttonInfo.setOnClickListener((view)->this.onInfoClicked(view));

        /* space */
        app.form.layout.LayoutNode spacer = new app.form.layout.LayoutNode();
        bbar.getLayout().appendChild(spacer);
        spacer.setFlex(1);

        CircleIconButton bbarButton4 = new CircleIconButton(getContext());
        app.form.layout.LayoutNode bbarButton4Node = bbarButton4.getLayout();
        bbar.getLayout().appendChild(bbarButton4Node);
        bbarButton4.setCaption("\ue148");
        bbarButton4.applyCaptionStyles("label.icon.bigIcon.white");
        bbarButton4.setOnClickListener((view)->this.onAddClicked(view));


        // Dividers, cache color hint and selector are cleared, so the rows draw without the
        // platform separators or press highlight.
        android.widget.ListView eventsListView = new android.widget.ListView(this.getContext());
        eventsListView.setDivider(null);
        eventsListView.setDividerHeight(0);
        eventsListView.setCacheColorHint(0);
        eventsListView.setSelector(new StateListDrawable());


        this.listPane = new app.form.layout.LayoutNode(eventsListView);
        root.appendChild(this.listPane);
        this.listPane.setFlex(1);

        // The adapter starts empty. It is first filled when changePane(null) at the end of this
        // method calls refresh.
        eventsAdapter = new EventsAdapter();
        eventsListView.setAdapter(eventsAdapter);
        eventsListView.setOnItemClickListener((parent, view, position, id)-> onItemClicked(parent, view, position, id));
        eventsListView.setOnItemLongClickListener((parent, view, position, id)-> onItemLongClicked(parent, view, position, id));

        ScrollView graphScrollView = new ScrollView(this.getContext());
        this.graphPane = new app.form.layout.LayoutNode(graphScrollView);
        root.appendChild(this.graphPane);
        this.graphPane.setFlex(1);
        // The graph pane starts hidden. changePane at the end shows whichever pane state selects.
        this.graphPane.setOverflow(YogaOverflow.SCROLL);
        this.graphPane.setDisplay(YogaDisplay.NONE);

        app.form.layout.LayoutNode graphContainer = new app.form.layout.LayoutNode(this.getContext());
        graphContainer.setFlexDirection(YogaFlexDirection.COLUMN);
        graphContainer.setAlignItems(YogaAlign.STRETCH);
        graphContainer.view.setBackgroundColor(0xffffffff);

        this.graphPane.appendChild(graphContainer);

        app.form.layout.LayoutNode graphControlBar = new LayoutNode();
        graphContainer.appendChild(graphControlBar);
        graphControlBar.setFlexDirection(YogaFlexDirection.ROW);
        graphControlBar.setAlignItems(YogaAlign.CENTER);
        graphControlBar.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(5));
        graphControlBar.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(11));

        CircleIconButton cb = new CircleIconButton(getContext());
        // The arrow buttons sit on both sides of the range label, which takes the remaining width
        // through flex 1.
        app.form.layout.LayoutNode leftWeekNode = new app.form.layout.LayoutNode(cb);
        graphControlBar.appendChild(leftWeekNode);
        cb.setCaption("\ue314");
        cb.setOnClickListener((view) -> onPrevWeekClicked(view));

        bbarLbl = new TextLabel(getContext());
        graphControlBar.appendChild(bbarLbl);
        bbarLbl.applyStyles("label.colored.centered");
        bbarLbl.setFlex(1.0f);


        CircleIconButton cb2 = new CircleIconButton(getContext());
        app.form.layout.LayoutNode rightWeekNode = new app.form.layout.LayoutNode(cb2);
        graphControlBar.appendChild(rightWeekNode);
        cb2.setCaption("\ue315");
        cb2.setOnClickListener((view) -> onNextWeekClicked(view));

        app.form.layout.LayoutNode divider1 = new app.form.layout.LayoutNode(this.getContext());
        graphContainer.appendChild(divider1);
        divider1.applyStyles(".darkLine");
        divider1.setHeight(DisplayUtils.getDensityScale());

        app.form.layout.LayoutNode titleContainer = new app.form.layout.LayoutNode(this.getContext());
        graphContainer.appendChild(titleContainer);
        titleContainer.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(17));
        titleContainer.setPadding(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));
        titleContainer.setPadding(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(17));


        TextLabel txtLb = new TextLabel(this.getContext());
        titleContainer.appendChild(txtLb);
        txtLb.setLabelText(AppHelper.getString("lzd_stomachache_graph"));
        txtLb.applyStyles("label.black");

        graphView = new BarGraphView(this.getContext());

        app.form.layout.LayoutNode graphViewNode = new app.form.layout.LayoutNode(graphView);
        graphContainer.appendChild(graphViewNode);
        // The graph has a fixed height of 250 dp. The surrounding ScrollView lets the whole graph
        // pane scroll on short screens.
        graphViewNode.setHeight(DisplayUtils.dpToPxInt(250));

        /* refresh whenever a logbook change message arrives */

        Disposable s = ServiceLocator.getInstance().getService(AppMessageService.class).getSubject()
                .filter(msg -> (msg.message.equals("lb_changed") && (msg.type.equals("lb"))))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (e) -> onAppMessage((AppMessageEvent)e),
                        (e) -> {
                            Log.e(TAG, "got error in stomachache listview: "+e.getMessage());
                            e.printStackTrace();
                        },
                        () -> Log.d(TAG, "lb_changed handler finished")
                );
        // Kept in the compositeDisposable inherited from LZD_View, which holds the subscription.
        compositeDisposable.add(s);

        // Applies the initial state and loads the data for the visible pane.
        changePane(null);

    }

    @Override
    public void refresh() {
        // Only the visible pane is loaded. The other one is loaded by changePane when the user
        // switches to it.
        if (this.state == 0) {
            eventsAdapter.reload(this.getLogbook());
        } else {
            updateGraph();
        }
    }



    @Override
    public void restoreState(String json) {
        // A null json keeps the defaults: the list pane and the current date.
        super.restoreState(json);
        if (json == null) return;

        try {

            JSONObject jo = new JSONObject(json);

            // If "pane_state" is read but the date key is missing or does not parse, state keeps
            // the new value. changePane is then not called here, so the visible pane follows the
            // new state only on the next changePane call.
            this.state = jo.getInt("pane_state");

            String dstStr = jo.getString("current_graph_date");
            currentGraphDate = DateHelper.parse(dstStr, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());

            this.changePane(null);

        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String saveState() {
        String state = null;

        try {
            JSONObject jo = new JSONObject();

            jo.put("pane_state", this.state);

            // Uses the same pattern, locale and time zone that restoreState parses with, so a
            // saved date reads back to the same second.
            String dstStr = DateHelper.format(currentGraphDate, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
            jo.put("current_graph_date", dstStr);
            state = jo.toString();

        }  catch (Exception e) {
            // Returns null when the JSON cannot be built; restoreState treats null as nothing to
            // restore.
            state = null;
            e.printStackTrace();
        }

        return state;
    }
}
