/*
 * Builds the asthma logbook's start screen. At the top is a best-value button, below it a dark
 * toolbar, and below that two panes sharing one slot: a list of the logbook's events and a weekly
 * graph. onAttachToLayout creates every view and subscribes to "lb_changed" messages. changePane
 * shows one pane according to the field state. refresh reloads the adapter and recomputes the
 * graph through updateGraph only while the graph pane is active. The graphed week is held in
 * currentGraphDate and moved seven days at a time. saveState and restoreState carry both fields as
 * JSON.
 */
package com.elbetec.praxis_app.lzd.asthma;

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
import com.elbetec.praxis_app.lzd.asthma.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.asthma.activities.BestValueActivity;
import com.elbetec.praxis_app.lzd.asthma.ui.AsthmaPFButton;
import com.elbetec.praxis_app.lzd.asthma.ui.GraphView;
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
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;
import org.json.JSONObject;

public class ListView extends LZD_View {


    /**
     * Created in onAttachToLayout; refresh sets its labels, so refresh requires onAttachToLayout
     * to have run.
     */
    private AsthmaPFButton asthmaPFButton;
    private static final String TAG = "lzd: lzd_asthma:";
    private EventsAdapter eventsAdapter;

    private LayoutNode graphPane;
    private LayoutNode listPane;

    private CircleIconButton listPaneButton;
    private CircleIconButton graphPaneButton;
    private CircleIconButton infoButton;
    private TextLabel bbarLbl;

    /**
     * 0 shows the list pane and any other value shows the graph pane; the graph button sets 1.
     * Persisted as "pane_state".
     */
    public int state = 0;
    private GraphView graphView;

    /**
     * Must run on the UI thread, because it touches a dialog and the adapter. Reloading from the
     * logbook drops the entry just marked deleted.
     */
    private void dismissAndReload(ProgressDialog dialog) {
        dialog.dismiss();
        eventsAdapter.reload(getLogbook());
    }

    /**
     * v is the clicked toolbar button or null. With null, or any other view, state stays as it is
     * and only the visibility is re-applied; onAttachToLayout and restoreState rely on this. The
     * hidden pane gets YogaDisplay.NONE, so it takes no space. refresh then fills the pane now
     * shown.
     */
    private void changePane(View v) {

        if (v == listPaneButton) {
            Log.d(TAG, "b1 clicked!");
            state = 0;
        }

        if (v == graphPaneButton) {
            Log.d(TAG, "b2 clicked");
            state = 1;
        }

        if (state == 0) {
            listPane.setDisplay(YogaDisplay.FLEX);
            graphPane.setDisplay(YogaDisplay.NONE);
        } else {
            listPane.setDisplay(YogaDisplay.NONE);
            graphPane.setDisplay(YogaDisplay.FLEX);
        }
        refresh();

        // The display change reaches the screen only once the parent node lays out its children
        // again; before the layout is attached there is no parent and this step is skipped.
        LayoutNode parent = (LayoutNode) getLayout().getParent();
        if (parent != null) {
            parent.applyToChildren();
        }

    }

    /**
     * Any instant inside the week to graph. updateGraph snaps it to that week's start, so it need
     * not be a Monday.
     */
    private Date currentGraphDate = new Date();


    public ListView(Logbook logbook, LZD_LogbookActivity activity) {
        super(logbook, activity);
    }


    /**
     * Soft delete: the row stays in the database with isLocalDeleted set, and every query here
     * filters on IsLocalDeleted = false. Paedexpert logbooks push this one event at once; others
     * only schedule an events sync.
     */
    private void deleteEvent(EventListInfo info, ProgressDialog dialog) {

        try {
            EventDao dao = DBHolder.getInstance().getDefSession().getEventDao();
            Event event = dao.load(info.event_id);

            event.isLocalDeleted = true;

            dao.save(event);

            LogbookSource source = ServiceLocator.getInstance().getService(LogbookSource.class);
            if (getLogbook().isPaedexpert()) {
                source.syncLZDEvent(event);
            } else {
                source.scheduleSync(LogbookSource.Type.EVENTS);
            }

            // This runs on the AsyncTask thread, so the dialog and the adapter are touched through
            // runOnUiThread. On failure the dialog closes and the list is reloaded as well.
            getLogbookActivity().runOnUiThread(() -> dismissAndReload(dialog));

        } catch (Exception e) {
            e.printStackTrace();
            getLogbookActivity().runOnUiThread(() -> dismissAndReload(dialog));
        }

    }

    /**
     * Positive-button handler of the confirmation dialog. The database write and sync run on
     * AsyncTask's background executor, and deleteEvent is then responsible for closing the
     * progress dialog. Without info the progress dialog is closed here at once.
     */
    private void onDeleteConfirmed(ListInfo info, DialogInterface dialog, int which) {

        Log.d(TAG, "confirm deletion");

        dialog.dismiss();

        ProgressDialog progress = ProgressDialog.show(getLogbookActivity(), "",
                AppHelper.getString("lzd_logbook_delete_entry_progress"));

        EventListInfo eventInfo = (EventListInfo) info;
        if (info != null) {
            AsyncTask.execute(() -> {
                deleteEvent(eventInfo, progress);
            });
        } else {
            progress.dismiss();
        }
    }

    /**
     * Started for a result under request code 2345. closeOnSuccess is passed to BestValueActivity.
     */
    private void onPfButtonClick(View view) {
        Log.d(TAG, "click on pf button!");

        Intent intent = new Intent(getLogbookActivity(), BestValueActivity.class);
        intent.putExtra("logbook_id", getLogbook().uid);
        intent.putExtra("closeOnSuccess", true);
        getLogbookActivity().startActivityForResult(intent, 2345);
    }

    private void onInfoClick(View view) {
        Intent infoIntent = new Intent(getLogbookActivity(), TextViewActivity.class);
        infoIntent.putExtra("view_url", "lzd_asthma_info");
        getLogbookActivity().startActivity(infoIntent);
    }

    /**
     * Shifts the graphed week back by one week and redraws.
     */
    private void onPreviousWeekClick(View v) {
        currentGraphDate = DateHelper.addDays(currentGraphDate, -7);
        updateGraph();
    }

    /**
     * Shifts the graphed week forward by one week and redraws.
     */
    private void onNextWeekClick(View v) {
        currentGraphDate = DateHelper.addDays(currentGraphDate, 7);
        updateGraph();
    }

    /**
     * Arrives on the main thread because the subscription uses observeOn(mainThread).
     */
    private void onLogbookChanged(AppMessageEvent event) {
        refresh();
    }

    /**
     * Sets the week label, then runs two queries. The first gives the events in the week, keyed by
     * start time, for graphView.dates. The second gives the largest ivalue in the whole logbook
     * for graphView.max_value, so the vertical scale is the same in every week.
     */
    private void updateGraph() {

        Date beginDate = DateHelper.nearestMonday(DateHelper.clearTime(currentGraphDate, TimeZone.getDefault()));
        // One second before the next week starts. With beginDate at Monday 00:00:00, endDate is
        // Sunday 23:59:59, so the inclusive Start.le filter covers all of Sunday but not the
        // following Monday.
        Date endDate = DateHelper.addSeconds(DateHelper.addDays(beginDate, 7), -1);

        Log.d(TAG, "grp: events begin: "+beginDate+" and end: "+endDate);

        // week range label

        Locale locale_en_US_POSIX = DateHelper.locale_en_US_POSIX;


        // Only the month numbers are compared, to decide whether the first day needs its own month
        // name.
        String month1 = DateHelper.format(beginDate, "M", locale_en_US_POSIX, TimeZone.getDefault());
        String month2 = DateHelper.format(endDate, "M", locale_en_US_POSIX, TimeZone.getDefault());

        String labelStr = "";
        // A week within one month gives "d. - d. MMM yyyy". A week crossing a month boundary gives
        // "d. MMM - d. MMM yyyy", with German month names.
        if (month1.equals(month2)) {
            labelStr = DateHelper.format(beginDate, "d. - ", locale_en_US_POSIX, TimeZone.getDefault());
        } else {
            labelStr = DateHelper.format(beginDate, "d. MMM - ", Locale.GERMANY, TimeZone.getDefault());
        }
        labelStr = labelStr + DateHelper.format(endDate, "d. MMM yyyy", Locale.GERMANY, TimeZone.getDefault());

        bbarLbl.setLabelText(labelStr);

        graphView.start_day = beginDate;
        graphView.bestValues = eventsAdapter.bestValues;

        // Keeps the query order, newest start first. Events with an identical start collapse into
        // one key, and the one put last wins.
        LinkedHashMap<Date, Long> values = new LinkedHashMap<Date, Long>();

        try {
            EventDao dao = DBHolder.getInstance().getDefSession().getEventDao();
            Logbook logbook = this.logbook.get();
            if (logbook != null) {
                QueryBuilder<Event> queryBuilder = dao.queryBuilder();
                WhereCondition condition = EventDao.Properties.Logbook_id.eq(logbook.uid);
                // Restricts to this logbook, excludes soft-deleted rows and best_value entries,
                // and keeps starts inside the week, both ends inclusive.
                queryBuilder.where(condition,
                        EventDao.Properties.IsLocalDeleted.eq(false),
                        EventDao.Properties.Typ.notEq("best_value"),
                        EventDao.Properties.Start.ge(beginDate),
                        EventDao.Properties.Start.le(endDate));
                queryBuilder.orderDesc(EventDao.Properties.Start);
                List<Event> events = queryBuilder.list();
                for (Event event : events) {
                    values.put(event.start, event.ivalue);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "got "+values.size()+" events");

        // If the logbook is gone or the query threw, the graph gets an empty map.
        graphView.dates = values;

        // value that scales the graph
        try {
            // Unlike the week query, this one does not exclude best_value entries. Because of
            // limit(1) the loop runs at most once, and with no events max_value keeps its previous
            // value.
            EventDao dao = DBHolder.getInstance().getDefSession().getEventDao();
            Logbook logbook = this.logbook.get();
            if (logbook != null) {
                QueryBuilder<Event> queryBuilder = dao.queryBuilder();
                queryBuilder.where(EventDao.Properties.Logbook_id.eq(logbook.uid),
                        EventDao.Properties.IsLocalDeleted.eq(false));
                queryBuilder.orderDesc(EventDao.Properties.Ivalue);
                queryBuilder.limit(1);
                List<Event> events = queryBuilder.list();
                for (Event event : events) {
                    graphView.max_value = event.ivalue.intValue();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Redraws with the fields just assigned.
        graphView.invalidate();
    }


    private void onAddClick(View v) {
        Intent intent = new Intent(getLogbookActivity(), AddEventActivity.class);
        intent.putExtra("logbook_id", getLogbook().uid);
        getLogbookActivity().startActivity(intent);
    }


    /**
     * Reopens AddEventActivity with event_id to edit the tapped entry; rows that are not
     * EventListInfo are ignored.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // let's start the detail view
        ListInfo info = eventsAdapter.getListItem(position);

        if (info instanceof EventListInfo) {
            EventListInfo evtInfo = (EventListInfo) info;

            if (evtInfo != null) {
                Intent intent = new Intent(getLogbookActivity(), AddEventActivity.class);
                intent.putExtra("logbook_id", getLogbook().uid);
                intent.putExtra("event_id", evtInfo.event_id);
                getLogbookActivity().startActivity(intent);
            }
        }
    }

    /**
     * Returning true consumes the long press only when a confirmation dialog was shown; other rows
     * return false.
     */
    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // ask before deleting the entry
        ListInfo info = eventsAdapter.getListItem(position);

        if (info instanceof EventListInfo) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getLogbookActivity());
            dialogBuilder.setMessage(AppHelper.getString("lzd_confirm_entry_deletion"));
            dialogBuilder.setPositiveButton(R.string.yes, (dialog, which) -> onDeleteConfirmed(info, dialog, which));
            dialogBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
            dialogBuilder.show();

            return true;
        }

        return false;
    }

    /**
     * Children are appended top to bottom in this order: best-value button, toolbar, list pane,
     * graph pane. The final changePane(null) makes the initial display follow state.
     */
    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();

        layout.setFlex(1);

        asthmaPFButton = new AsthmaPFButton(getContext());
        layout.appendChild(asthmaPFButton.getLayout());
        asthmaPFButton.setOnClickListener((v)-> onPfButtonClick(v));

        LayoutHost barView = new LayoutHost(getContext());
        layout.appendChild(barView.getLayout());
        barView.getLayout().applyStyles(".darkBar");

        barView.getLayout().setFlexDirection(YogaFlexDirection.ROW);
        barView.getLayout().setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(10));
        barView.getLayout().setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(5));


        listPaneButton = new CircleIconButton(getContext());
        barView.getLayout().appendChild(listPaneButton.getLayout());
        listPaneButton.setCaption("\ue896");
        listPaneButton.applyCaptionStyles("label.icon.bigIcon.white");
        listPaneButton.setOnClickListener((v) -> changePane(v));

        graphPaneButton = new CircleIconButton(getContext());
        barView.getLayout().appendChild(graphPaneButton.getLayout());
        graphPaneButton.setCaption("\ue922");
        graphPaneButton.applyCaptionStyles("label.icon.bigIcon.white");
        graphPaneButton.setOnClickListener((v) -> changePane(v));

        infoButton = new CircleIconButton(getContext());
        barView.getLayout().appendChild(infoButton.getLayout());
        infoButton.setCaption("\ue88f");
        infoButton.applyCaptionStyles("label.icon.bigIcon.white");
        infoButton.setOnClickListener((v)-> onInfoClick(v));

        // Flex 1 takes all free space in the row, pushing the add button to its right end.
        LayoutNode spacerView = new LayoutNode();
        barView.getLayout().appendChild(spacerView);
        spacerView.setFlex(1);

        {
            CircleIconButton addButton = new CircleIconButton(getContext());
            barView.getLayout().appendChild(addButton.getLayout());
            addButton.setCaption("\ue148");
            addButton.applyCaptionStyles("label.icon.bigIcon.white");
            addButton.setOnClickListener((v)-> onAddClick(v));
        }

        {
            // With no divider, a cache color hint of 0 and an empty StateListDrawable selector,
            // rows show no default separators or press highlight.
            android.widget.ListView lv = new android.widget.ListView(getContext());

            lv.setDivider(null);
            lv.setDividerHeight(0);

            lv.setCacheColorHint(0);
            lv.setSelector(new StateListDrawable());

            listPane = new LayoutNode(lv);
            layout.appendChild(listPane);
            listPane.setFlex(1);

            eventsAdapter = new EventsAdapter();
            lv.setAdapter(eventsAdapter);
            lv.setOnItemClickListener((v,view,pos,id)-> onItemClick(v,view,pos,id));
            lv.setOnItemLongClickListener((v,view,pos,id)-> onItemLongClick(v,view,pos,id));
        }

        {
            ScrollView sv = new ScrollView(getContext());
            graphPane = new LayoutNode(sv);
            layout.appendChild(graphPane);
            graphPane.setFlex(1);
            graphPane.setOverflow(YogaOverflow.SCROLL);
            // Starts hidden; changePane(null) at the end of this method decides what is visible.
            graphPane.setDisplay(YogaDisplay.NONE);

            LayoutNode youCouldAddStuff = new LayoutNode(getContext());
            graphPane.appendChild(youCouldAddStuff);
            youCouldAddStuff.setFlexDirection(YogaFlexDirection.COLUMN);
            youCouldAddStuff.setAlignItems(YogaAlign.STRETCH);
            youCouldAddStuff.view.setBackgroundColor(Color.WHITE);

            LayoutNode bbar = new LayoutNode();
            youCouldAddStuff.appendChild(bbar);
            bbar.setFlexDirection(YogaFlexDirection.ROW);
            bbar.setAlignItems(YogaAlign.CENTER);
            bbar.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(5));
            bbar.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(11));

            // Wired to onPreviousWeekClick, so it steps back one week.
            CircleIconButton forwardButton = new CircleIconButton(getContext());
            bbar.appendChild(new LayoutNode(forwardButton));
            forwardButton.setCaption("\ue314");
            forwardButton.setOnClickListener((v)-> onPreviousWeekClick(v));

            bbarLbl = new TextLabel(getContext());
            bbar.appendChild(bbarLbl);
            bbarLbl.applyStyles("label.colored.centered");
            bbarLbl.setFlex(1.0f);

            // Wired to onNextWeekClick, so it steps forward one week.
            CircleIconButton backwardButton = new CircleIconButton(getContext());
            bbar.appendChild(new LayoutNode(backwardButton));
            backwardButton.setCaption("\ue315");
            backwardButton.setOnClickListener((v)-> onNextWeekClick(v));


            LayoutNode divLine = new LayoutNode(getContext());
            youCouldAddStuff.appendChild(divLine);
            divLine.applyStyles(".darkLine");
            // The density scale is one dp in pixels, so this is a 1 dp line.
            divLine.setHeight(DisplayUtils.getDensityScale());


            LayoutNode labelWrapper = new LayoutNode(getContext());
            youCouldAddStuff.appendChild(labelWrapper);
            labelWrapper.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(17));
            labelWrapper.setPadding(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));
            labelWrapper.setPadding(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(17));


            TextLabel titleLabel = new TextLabel(getContext());
            labelWrapper.appendChild(titleLabel);
            titleLabel.setLabelText(AppHelper.getString("lzd_asthma_graph"));
            titleLabel.applyStyles("label.black");


            GraphView gv = new GraphView(getContext());
            graphView = gv;

            LayoutNode graphNode = new LayoutNode(gv);
            youCouldAddStuff.appendChild(graphNode);
            graphNode.setHeight(DisplayUtils.dpToPxInt(250));
        }

        ServiceLocator sl = ServiceLocator.getInstance();
        AppMessageService service = sl.getService(AppMessageService.class);

        // Only messages with message "lb_changed" and type "lb" pass. The Disposable goes into the
        // inherited compositeDisposable.
        Disposable subscription =
            service.getSubject().filter(message -> {
                    return message.message.equals("lb_changed") && ((AppMessageEvent) message).type.equals("lb");
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((msg) -> {
                    onLogbookChanged(msg);
                },(e) -> {
                        Log.e(TAG, "got error in asthma listview: "+e.getMessage());
                        e.printStackTrace();
                },() -> {
                    Log.d(TAG, "lb_changed handler finished");
                });

        compositeDisposable.add(subscription);

        changePane(null);
    }

    /**
     * The title uses the patient's full name when a patient object is set, and patientName
     * otherwise. A best value of 0 or less shows as "---". The graph is recomputed only while the
     * graph pane is visible.
     */
    @Override
    public void refresh() {
        eventsAdapter.reload(getLogbook());

        long bestValue = eventsAdapter.getLastBestValue();
        String title = getLogbook().patientName;
        if (getLogbook().patient != null) {
            title = getLogbook().patient.getFullName();
        }

        String value = bestValue > 0 ? ""+bestValue : "---";
        String pfButtonTitle = AppHelper.formatString("lzd_asthma_bestwert_button_header",
            new String[]{value});

        asthmaPFButton.setLabels(pfButtonTitle, title);

        if (state != 0) {
            updateGraph();
        }
    }

    /**
     * state is assigned before the date is parsed. If reading the date throws, the new pane state
     * is kept, but changePane is skipped and currentGraphDate is unchanged.
     */
    @Override
    public void restoreState(String state) {
        super.restoreState(state);
        if (state != null) {
            try {
                JSONObject json = new JSONObject(state);
                int pane_state = json.getInt("pane_state");
                this.state = pane_state;

                String date = json.getString("current_graph_date");
                this.currentGraphDate = DateHelper.parse(date, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());

                changePane(null);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same pattern, locale and default time zone that restoreState parses with, so the
     * date round-trips to the second. Returns null if building the JSON fails.
     */
    @Override
    public String saveState() {
        try {
            JSONObject object = new JSONObject();
            object.put("pane_state", state);
            object.put("current_graph_date", DateHelper.format(currentGraphDate, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
            return object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
