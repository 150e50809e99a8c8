/*
 * Shows a rheuma logbook either as a list of events or as a weekly bar graph, and toolbar buttons
 * switch between the two. onAttachToLayout builds the toolbar and both panes once and subscribes
 * to logbook change messages. It then calls changePane, which shows the pane chosen by state and
 * lets refresh load data for that pane only. Long-pressing an event row asks for confirmation,
 * flags the event as locally deleted on a background thread and reloads the list on the UI thread.
 * saveState and restoreState carry the pane state and the graph's week anchor as a JSON string,
 * and restoreState relies on the panes that onAttachToLayout created.
 */
package com.elbetec.praxis_app.lzd.rheuma;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import com.elbetec.praxis_app.lzd.rheuma.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.rheuma.ui.BarGraphView;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import app.form.layout.CircleIconButton;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutHost;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONObject;

public class ListView extends LZD_View {
    private static final String TAG = "logbook.Startview";

    // Views
    public int state = 0;

    private LayoutNode listPane;
    private LayoutNode graphPane;
    private BarGraphView graphView;

    private CircleIconButton buttonList;
    private CircleIconButton buttonBar;
    private CircleIconButton b4;

    private TextLabel bbarLbl;

    private CircleIconButton buttonInfo;

    /**
     * Created in onAttachToLayout and reloaded from the current logbook by refresh and after a
     * deletion.
     */
    private EventsAdapter eventsAdapter;

    // Attributes
    private Date currentGraphDate = new Date();


    public ListView(Logbook logbook, LZD_LogbookActivity logbookActivity) {
        super(logbook, logbookActivity);
    }

    /**
     * Runs on the UI thread after a background delete, whether or not the delete succeeded, so the
     * progress dialog never stays open.
     */
    private void reloadAfterDelete(ProgressDialog dialog) {
        dialog.dismiss();
        eventsAdapter.reload(getLogbook());
    }

    /**
     * A null view, as passed from onAttachToLayout and restoreState, leaves state unchanged and
     * only re-applies it. The two toolbar buttons are told apart by identity, and refresh then
     * loads data only for the pane that is now visible.
     */
    private void changePane(View view) {
        if(view==buttonList){
            Log.d(TAG, "b1 clicked!");
            state = 0;
        }
        if(view==buttonBar){
            Log.d(TAG, "b2 clicked");
            state = 1;
        }
        if(state==0){
            listPane.setDisplay(YogaDisplay.FLEX);
            graphPane.setDisplay(YogaDisplay.NONE);
        }else{
            listPane.setDisplay(YogaDisplay.NONE);
            graphPane.setDisplay(YogaDisplay.FLEX);
        }

        refresh();
        LayoutNode parentNode = (LayoutNode) this.getLayout().getParent();
        if (parentNode != null) {
            parentNode.applyToChildren();
        }
    }

    /**
     * Runs off the UI thread, started through AsyncTask. The event is not removed from the table
     * but saved with isLocalDeleted set, so queries that filter on that flag no longer return it.
     * If load returns no row, setting the flag throws and the catch below takes over.
     */
    private void deleteEventInBackground(EventListInfo eventInfo, ProgressDialog dialog) {
        try {
            EventDao dao = DBHolder.getInstance().getDefSession().getEventDao();
            Event event = dao.load(eventInfo.event_id);
            event.isLocalDeleted = Boolean.TRUE;

            // Mark the event as deleted
            dao.save(event);

            // Start sync with source
            LogbookSource logbookSource = ServiceLocator.getInstance().getService(LogbookSource.class);
            // Paedexpert logbooks push this single event at once, while all other logbooks only
            // schedule an events sync.
            if (getLogbook().isPaedexpert()) {
                logbookSource.syncLZDEvent(event);
            } else {
                logbookSource.scheduleSync(LogbookSource.Type.EVENTS);
            }

            // Update list
            this.getLogbookActivity().runOnUiThread(() -> reloadAfterDelete(dialog));
        } catch (Exception e) {
            // Any failure during load, save or sync dismisses the dialog and reloads the list too.
            e.printStackTrace();
            this.getLogbookActivity().runOnUiThread(() -> reloadAfterDelete(dialog));
        }
    }


    /**
     * The confirmation dialog is dismissed before the progress dialog opens, so only one dialog
     * shows. Casting a null item is legal in Java, and in that case the progress dialog is closed
     * at once.
     */
    private void onDeleteConfirmed(ListInfo item, DialogInterface dialog, int that) {
        Log.d(TAG, "confirm deletion");

        dialog.dismiss();

        ProgressDialog dialog1 = ProgressDialog.show(this.getLogbookActivity(), "", AppHelper.getString("lzd_logbook_delete_entry_progress"));

        EventListInfo eventInfo = (EventListInfo) item;

        if (item != null) {
            AsyncTask.execute(() -> deleteEventInBackground(eventInfo, dialog1));
        } else {
            dialog1.dismiss();
        }
    }


    /**
     * The info page is chosen by the "lzd_rheuma_info" key passed as view_url.
     */
    private void onInfoClicked(View v) {
        Intent i = new Intent(this.getLogbookActivity(), TextViewActivity.class);
        i.putExtra("view_url", "lzd_rheuma_info");

        this.getLogbookActivity().startActivity(i);
    }

    /**
     * Passes only the logbook uid, so the editor creates a new event; onItemClick also passes
     * event_id to edit an existing one.
     */
    private void onAddClicked(View v) {
        Intent i = new Intent(this.getLogbookActivity(), AddEventActivity.class);
        i.putExtra("logbook_id", this.getLogbook().uid);

        this.getLogbookActivity().startActivity(i);
    }


    /**
     * Any day in the week works as the anchor, because updateGraph derives the week's start from
     * it.
     */
    private void onNextWeekClicked(View v) {
        currentGraphDate = DateHelper.addDays(currentGraphDate, 7);

        updateGraph();
    }


    /**
     * Arrives on the main thread through observeOn in onAttachToLayout, so refresh may touch the
     * views.
     */
    private void onLogbookChanged(AppMessageEvent event) {
        this.refresh();
    }


    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListInfo item = this.eventsAdapter.getListItem(position);

        // Only event rows open the editor, and other ListInfo kinds are ignored.
        if (item instanceof EventListInfo) {
            EventListInfo eventInfo = (EventListInfo) item;

            if (eventInfo != null) {
                Intent i = new Intent(this.getLogbookActivity(), AddEventActivity.class);
                i.putExtra("logbook_id", this.getLogbook().uid);
                i.putExtra("event_id", eventInfo.event_id);

                this.getLogbookActivity().startActivity(i);
            }
        }
    }


    /**
     * The week starts at nearestMonday of the anchor date with its time cleared. It ends one
     * second before the start plus 7 days, which is the last second of the seventh day, so the
     * query bounds below can both be inclusive.
     */
    private void updateGraph() {
        Date begin = DateHelper.nearestMonday(DateHelper.clearTime(currentGraphDate, TimeZone.getDefault()));
        Date end = DateHelper.addSeconds(DateHelper.addDays(begin, 7), -1);

        Log.d(TAG, "grp: events begin: " + begin + " and end: " + end);

        String format = "";
        String m_begin = DateHelper.format(begin, "M", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
        String m_end = DateHelper.format(end, "M", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());

        // The months are compared by number. Days 3 and 9 of one month show the month and year
        // only after the end day, while day 28 of one month to day 4 of the next show both month
        // names. Month names are in German.
        if (m_begin.equals(m_end)) {
            format = DateHelper.format(begin, "d. - ", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
        } else {
            format = DateHelper.format(begin, "d. MMM - ", Locale.GERMANY, TimeZone.getDefault());
        }

        format += DateHelper.format(end, "d. MMM yyyy", Locale.GERMANY, TimeZone.getDefault());
        bbarLbl.setLabelText(format);

        // Set before the query, so the graph knows its week even if loading fails.
        graphView.start_day = begin;

        // Keyed by start time. Two events with the same start leave one entry, and it holds the
        // event the query lists last.
        LinkedHashMap<Date, Event> dates = new LinkedHashMap<>();

        try {
            // Load events for the week
            EventDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();
            Logbook logbook = this.logbook.get();

            // With no logbook the map stays empty and the graph is redrawn for an empty week.
            if (logbook != null) {
                QueryBuilder<Event> builder = eventDao.queryBuilder();
                builder.where(EventDao.Properties.Logbook_id.eq(logbook.uid),
                        EventDao.Properties.IsLocalDeleted.eq(Boolean.FALSE),
                        EventDao.Properties.Start.ge(begin),
                        EventDao.Properties.Start.le(end));

                // Newest first, so the map iterates from the latest start to the earliest.
                builder.orderDesc(EventDao.Properties.Start);

                List<Event> events = builder.list();
                for (Event event : events) {
                    dates.put(event.start, event);
                }
            }
        } catch (Exception e) {
            // A failure leaves the map as filled so far, and the graph is still redrawn below.
            e.printStackTrace();
        }

        Log.d(TAG, "got " + dates.size() + "events");
        // Replaces the graph's data wholesale, and invalidate makes it draw again.
        graphView.dates = dates;
        graphView.invalidate();
    }


    /**
     * Returning true consumes the long press for event rows, so no click follows it. Other rows
     * return false and get the normal click handling.
     */
    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ListInfo item = this.eventsAdapter.getListItem(position);

        if (item instanceof EventListInfo) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getLogbookActivity());
            builder.setMessage(AppHelper.getString("lzd_confirm_entry_deletion"));
            builder.setPositiveButton(R.string.yes, (dialog, that) -> this.onDeleteConfirmed(item, dialog, that));
            builder.setNegativeButton(R.string.cancel, (dialog, id2) -> dialog.cancel());

            // Display the dialog
            builder.show();
            return true;
        }

        return false;
    }

    private void onPreviousWeekClicked(View v) {
        currentGraphDate = DateHelper.addDays(currentGraphDate, -7);

        updateGraph();
    }


    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();

        // Makes this view fill the space its parent gives it, which the two flexed panes then
        // share.
        layout.setFlex(1.0f);

        LayoutNode listWrapper = new LayoutNode();
        listWrapper.setFlex(1.0f);
        listWrapper.setFlexDirection(YogaFlexDirection.COLUMN);
        listWrapper.setAlignItems(YogaAlign.STRETCH);

        // Toolbar
        LayoutHost host = new LayoutHost(this.getContext());
        layout.appendChild(host.getLayout());

        host.getLayout().applyStyles(".darkBar");
        host.getLayout().setFlexDirection(YogaFlexDirection.ROW);
        host.getLayout().setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(10));
        host.getLayout().setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(5));

        // List pane button
        buttonList = new CircleIconButton(this.getContext());
        host.getLayout().appendChild(buttonList.getLayout());
        buttonList.setCaption("\ue80d");
        buttonList.applyCaptionStyles("label.iconCamera.bigIcon.white");
        // Both pane buttons share changePane, which reads the clicked view to decide the state.
        buttonList.setOnClickListener((v) -> changePane(v));

        // Graph pane button
        buttonBar = new CircleIconButton(this.getContext());
        host.getLayout().appendChild(buttonBar.getLayout());
        buttonBar.setCaption("\ue815");
        buttonBar.applyCaptionStyles("label.iconCamera.bigIcon.white");
        buttonBar.setOnClickListener((v) -> changePane(v));


        //Info Button
        buttonInfo = new CircleIconButton(this.getContext());
        host.getLayout().appendChild(buttonInfo.getLayout());
        buttonInfo.setCaption("\ue88f");
        buttonInfo.applyCaptionStyles("label.icon.bigIcon.white");
        buttonInfo.setOnClickListener((v) -> onInfoClicked(v));

        // A flex-1 spacer that pushes the add button to the far end of the row.
        LayoutNode px = new LayoutNode();
        host.getLayout().appendChild(px);
        px.setFlex(1.0f);

        // Add button
        CircleIconButton buttonAdd = new CircleIconButton(this.getContext());
        host.getLayout().appendChild(buttonAdd.getLayout());
        buttonAdd.setCaption("\ue148");
        buttonAdd.applyCaptionStyles("label.icon.bigIcon.white");
        buttonAdd.setOnClickListener((v) -> onAddClicked(v));


        // Fully qualified because this class is itself named ListView.
        android.widget.ListView listView = new android.widget.ListView(this.getContext());
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(Color.TRANSPARENT);
        // An empty StateListDrawable as selector draws nothing, so pressed or selected rows get no
        // highlight.
        StateListDrawable sld = new StateListDrawable();
        listView.setSelector(sld);
        this.listPane = new LayoutNode(listView);
        this.layout.appendChild(this.listPane);
        this.listPane.setFlex(1.0f);

        // Create the list adapter
        eventsAdapter = new EventsAdapter();

        // Show the list of events
        listView.setAdapter(eventsAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> this.onItemClick(parent, view, position, id));
        listView.setOnItemLongClickListener((parent, view, position, id) -> this.onItemLongClick(parent, view, position, id));

        ScrollView sv = new ScrollView(this.getContext());
        // The graph pane wraps a ScrollView and starts hidden; changePane decides its visibility
        // from state.
        graphPane = new LayoutNode(sv);
        layout.appendChild(graphPane);
        graphPane.setFlex(1.0f);
        graphPane.setOverflow(YogaOverflow.SCROLL);
        graphPane.setDisplay(YogaDisplay.NONE);

        LayoutNode graphLayout = new LayoutNode(this.getContext());
        graphPane.appendChild(graphLayout);
        graphLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        graphLayout.setAlignItems(YogaAlign.STRETCH);
        graphLayout.view.setBackgroundColor(Color.WHITE);

        // Bottom bar
        LayoutNode bottomBar = new LayoutNode();
        graphLayout.appendChild(bottomBar);
        bottomBar.setFlexDirection(YogaFlexDirection.ROW);

        bottomBar.setAlignItems(YogaAlign.CENTER);
        bottomBar.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(5));
        bottomBar.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(11));

        // The back and forward buttons move the graph anchor by one week and redraw.
        CircleIconButton backButton = new CircleIconButton(this.getContext());
        bottomBar.appendChild(new LayoutNode(backButton));
        backButton.setCaption("\ue314");
        backButton.setOnClickListener((view) -> onPreviousWeekClicked(view));

        // Flex 1 lets the label take the width between the two arrows; updateGraph sets its text.
        this.bbarLbl = new TextLabel(this.getContext());
        bottomBar.appendChild(this.bbarLbl);
        bbarLbl.applyStyles("label.colored.centered");
        this.bbarLbl.setFlex(1.0f);

        CircleIconButton fwdButton = new CircleIconButton(this.getContext());
        bottomBar.appendChild(new LayoutNode(fwdButton));
        fwdButton.setCaption("\ue315");
        fwdButton.setOnClickListener((view) -> onNextWeekClicked(view));

        LayoutNode line = new LayoutNode(this.getContext());
        graphLayout.appendChild(line);
        line.applyStyles(".darkLine");
        line.setHeight(DisplayUtils.getDensityScale());


        // Child container to display the text message
        LayoutNode containerNode = new LayoutNode(this.getContext());
        graphLayout.appendChild(containerNode);
        containerNode.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(17));
        containerNode.setPadding(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));
        containerNode.setPadding(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(17));

        TextLabel headerText = new TextLabel(this.getContext());
        containerNode.appendChild(headerText);
        headerText.setLabelText(AppHelper.getString("lzd_rheuma_graph"));
        headerText.applyStyles("label.black");

        graphView = new BarGraphView(this.getContext());
        LayoutNode graphViewNode = new LayoutNode(graphView);
        graphLayout.appendChild(graphViewNode);
        // The graph gets a fixed height of 250 dp inside the scrolling pane.
        graphViewNode.setHeight(DisplayUtils.dpToPxInt(250));

        // The subscription goes into the inherited composite, so it is disposed along with the
        // view's other subscriptions.
        CompositeDisposable b = this.compositeDisposable;

        // Add this to the composite disposal
        Disposable d = ServiceLocator.getInstance()
                .getService(AppMessageService.class)
                .getSubject()
                .filter(event -> (event.message.equals("lb_changed") && ((AppMessageEvent) event).type.equals("lb")))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> this.onLogbookChanged(event), e -> {
                    Log.e(TAG, "got error in rheuma listview: " + e.getMessage());
                    e.printStackTrace();
                }, () -> {
                    Log.d(TAG, "lb_changed handler finished");
                });


        b.add(d);

        // Applies the initial state, 0 unless restored, and triggers the first data load through
        // refresh.
        this.changePane(null);
    }


    @Override
    public void refresh() {
        // Only the visible pane is reloaded; the hidden one gets fresh data when changePane
        // switches to it.
        if (state == 0) {
            this.eventsAdapter.reload(this.getLogbook());
        } else {
            updateGraph();
        }
    }

    @Override
    public void restoreState(String data) {
        super.restoreState(data);

        // Expects the JSON written by saveState, and a null string leaves the defaults. A missing
        // key or unparsable date is caught and printed. Then changePane is skipped, although state
        // may already hold the restored value.
        if (data != null) {
            try {
                JSONObject doc = new JSONObject(data);

                this.state = doc.getInt("pane_state");
                String dateStr = doc.getString("current_graph_date");
                // Uses the same 14-digit pattern, locale and default time zone as saveState, so
                // the string round-trips.
                this.currentGraphDate = DateHelper.parse(dateStr, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());

                this.changePane(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public String saveState() {
        String data = null;

        try {
            JSONObject doc = new JSONObject();
            doc.put("pane_state", this.state);
            doc.put("current_graph_date", DateHelper.format(this.currentGraphDate, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));

            data = doc.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }
}
