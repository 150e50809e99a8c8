/*
 * Shows a headache logbook either as a list of events or as a weekly bar chart, with a toolbar to
 * switch between the two panes. onAttachToLayout builds both panes once with the chart hidden,
 * then calls changePane(null). That call shows the pane chosen by state and loads only that pane,
 * the list through EventsAdapter.reload and the chart through updateGraph. A tap opens an event
 * for editing. A long tap leads through a confirmation and a progress dialog to a background soft
 * delete, then a sync, then a reload on the UI thread. Logbook change messages from
 * AppMessageService, together with saveState and restoreState, keep the visible pane and the
 * charted week in step.
 */
package com.elbetec.praxis_app.lzd.headache;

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
import com.elbetec.praxis_app.lzd.headache.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.headache.ui.BarGraphView;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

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

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONObject;

public class ListView extends LZD_View {
    private static final String TAG = "logbook.Startview";

    /**
     * Created in onAttachToLayout; refresh and the click handlers rely on that having run first.
     */
    private EventsAdapter eventsAdapter;

    private CircleIconButton buttonList;
    private CircleIconButton buttonBar;
    private CircleIconButton buttonInfo;

    private CircleIconButton b4;
    /**
     * Exactly one of listPane and graphPane is displayed at a time, and after attaching only
     * changePane switches them.
     */
    private LayoutNode listPane;
    private LayoutNode graphPane;

    private BarGraphView graphView;
    private  TextLabel bbarLbl;


    /**
     * Zustandsmaschine
     *
     * 0: list
     * 1: bars
     */
    public int state = 0;

    /**
     * Any day inside the charted week, from which updateGraph derives the week; it starts out as
     * the current moment.
     */
    private Date currentGraphDate = new Date();

    public ListView(Logbook logbook, LZD_LogbookActivity logbookActivity) {
        super(logbook, logbookActivity);

    }

    /**
     * Runs on the UI thread after each delete attempt, successful or not, so the progress dialog
     * closes and the list shows what is stored.
     */
    private void dismissAndReload(ProgressDialog d) {
        d.dismiss();
        eventsAdapter.reload(getLogbook());
    }

    /**
     * btn is a toolbar button or null. Null, or any other view, keeps state as it is and only
     * reapplies it, which is how attach and restoreState use it.
     */
    private void changePane(View btn) {
        if(btn == this.buttonList) {
            Log.d(TAG, "b1 clicked!");
            state = 0;
        }
        if(btn == this.buttonBar) {
            Log.d(TAG, "b2 clicked");
            state = 1;
        }

        if(state == 0) {
            listPane.setDisplay(YogaDisplay.FLEX);
            graphPane.setDisplay(YogaDisplay.NONE);
        }
        else {
            listPane.setDisplay(YogaDisplay.NONE);
            graphPane.setDisplay(YogaDisplay.FLEX);
        }

        // Only the pane that just became visible is reloaded, so switching panes is also what
        // brings that pane up to date.
        refresh();

        // Display changes take effect once the layout is recomputed from the parent node; with no
        // parent the layout is not reapplied here.
        LayoutNode root = (LayoutNode) getLayout().getParent();
        if(root != null) {
            root.applyToChildren();
        }
    }

    /**
     * Runs on a background thread. The event is not removed: isLocalDeleted is set and saved,
     * which hides it from both queries in this view, and the change is then handed to
     * LogbookSource for syncing.
     */
    private void deleteEvent(EventListInfo selectedListInfo, final ProgressDialog d) {
        try {
            EventDao dao = DBHolder.getInstance().getDefSession().getEventDao();

            Event event = dao.load(selectedListInfo.event_id);
            event.isLocalDeleted = true;
            dao.save(event);


            LogbookSource source = ServiceLocator.getInstance().getService(LogbookSource.class);
            // Paedexpert logbooks push this single event right away; other logbooks only schedule
            // a sync of all events.
            if(getLogbook().isPaedexpert())
                source.syncLZDEvent(event);
            else
                source.scheduleSync(LogbookSource.Type.EVENTS);


            getLogbookActivity().runOnUiThread(()->dismissAndReload(d));
        }
        catch(Exception e) {
            // A missing event or a failed save or sync ends here and still closes the dialog and
            // reloads the list.
            e.printStackTrace();
            getLogbookActivity().runOnUiThread(()->dismissAndReload(d));
        }
    }

    private void onConfirmDelete(ListInfo selectedListInfo, final DialogInterface dialog, final int which) {
        Log.d(TAG, "confirm deletion");

        // The confirmation dialog closes first, and the progress dialog then stays up until
        // dismissAndReload runs.
        dialog.dismiss();

        final ProgressDialog d = ProgressDialog.show(
                getLogbookActivity(),
                "",
                AppHelper.getString("lzd_logbook_delete_entry_progress")
        );

        final EventListInfo selected = (EventListInfo) selectedListInfo;

        // With no selection there is nothing to delete, so the progress dialog is closed at once.
        if(selectedListInfo != null) {

            // The database work runs off the UI thread, and deleteEvent posts back to it when
            // done.
            AsyncTask.execute(() -> deleteEvent(selected, d));
        }
        else {
            d.dismiss();
        }
    }

    private void openInfo(View clickedButton) {
        Intent intent = new Intent(getLogbookActivity(), TextViewActivity.class);
        intent.putExtra("view_url", "lzd_headache_info");

        getLogbookActivity().startActivity(intent);
    }

    private void openAddEvent(View btn) {
        Intent intent = new Intent(getLogbookActivity(), AddEventActivity.class);
        // Only logbook_id is passed here, whereas onItemClick also passes event_id for the tapped
        // entry.
        intent.putExtra("logbook_id", getLogbook().uid);

        getLogbookActivity().startActivity(intent);
    }

    private void showNextWeek(View clicked) {
        // updateGraph derives the week from the shifted date, so the chart moves by one week;
        // showPreviousWeek does the same backwards.
        currentGraphDate = DateHelper.addDays(currentGraphDate, 7);
        updateGraph();
    }
    private void showPreviousWeek(View clicked) {
        currentGraphDate = DateHelper.addDays(currentGraphDate, -7);
        updateGraph();
    }

    private void onLogbookChanged(AppMessageEvent e) {
        // Delivered on the main thread by the subscription set up in onAttachToLayout, and reloads
        // only the visible pane.
        refresh();
    }

    private void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ListInfo info = eventsAdapter.getListItem(position);

        // Header rows and other non-event rows ignore taps.
        if(info instanceof EventListInfo) {

            EventListInfo itemInfo = (EventListInfo) info;

            if (itemInfo != null) {

                Intent intent = new Intent(getLogbookActivity(), AddEventActivity.class);
                intent.putExtra("logbook_id", getLogbook().uid);
                intent.putExtra("event_id", itemInfo.event_id);

                getLogbookActivity().startActivity(intent);
            }
        }
    }

    private void updateGraph() {
        // The week starts at midnight, in the default time zone, on the day nearestMonday returns.
        // end is seven days later minus one second, so the ge/le query below covers exactly those
        // seven days.
        Date start = DateHelper.clearTime(currentGraphDate, TimeZone.getDefault());
        start = DateHelper.nearestMonday(start);

        Date end = DateHelper.addDays(start, 7);
        end = DateHelper.addSeconds(end, -1);

        Log.d(TAG, "grp: events begin: " + start + " and end: " + end);

        String date_label = "";
        // When start and end share a month number, the month is written once. Start day 3 and end
        // day 9 give "3. - 9. " followed by end's month and year. Start day 29 and end day 4 of
        // the next month also print start's abbreviated German month before the dash.
        if(DateHelper.format(start, "M", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()).equals(
                DateHelper.format(end, "M", DateHelper.locale_en_US_POSIX, TimeZone.getDefault())))
        {
            date_label = DateHelper.format(start, "d. - ", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
        }
        else {
            date_label = DateHelper.format(start, "d. MMM - ", Locale.GERMANY, TimeZone.getDefault());
        }
        bbarLbl.setLabelText(
                date_label + DateHelper.format(end, "d. MMM yyyy", Locale.GERMANY, TimeZone.getDefault()));

        graphView.start_day = start;

        // Keyed by start time, so events with equal start times keep only one entry, the last one
        // put.
        LinkedHashMap<Date, Event> dates = new LinkedHashMap<>();

        try {
            EventDao dao = DBHolder.getInstance().getDefSession().getEventDao();
            Logbook mLogbook = null;
            // When this.logbook yields null, no query runs and the chart is drawn from an empty
            // map.
            mLogbook = this.logbook.get();

            if(mLogbook != null) {
                QueryBuilder<Event> builder = dao.queryBuilder();
                builder.where(EventDao.Properties.Logbook_id.eq(mLogbook.uid),
                        EventDao.Properties.IsLocalDeleted.eq(false),
                        EventDao.Properties.Start.ge(start),
                        EventDao.Properties.Start.le(end)

                );
                builder.orderDesc(EventDao.Properties.Start);
                List<Event> events = builder.list();

                for (Event e : events) {
                    dates.put(e.start, e);
                }

            }

        }
        catch(Exception e) {
            // A failed query leaves whatever was collected, possibly nothing, for the chart.
            e.printStackTrace();
        }

        Log.d(TAG, "got " + dates.size() + "events");
        graphView.dates = dates;
        // Assigning dates and then invalidating makes BarGraphView redraw with the new week.
        graphView.invalidate();
    }

    private boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        ListInfo listItem = eventsAdapter.getListItem(position);

        // Returning true only for event rows consumes the long press; other rows return false and
        // keep the default handling.
        if(listItem instanceof EventListInfo) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getLogbookActivity());
            builder.setMessage(AppHelper.getString("lzd_confirm_entry_deletion"));
            // listItem is carried into the callback so the confirmation knows which entry to
            // delete.
            builder.setPositiveButton(R.string.yes, (DialogInterface dialog, int which) -> onConfirmDelete(listItem, dialog, which));
            builder.setNegativeButton(R.string.cancel, (DialogInterface dialog, int which) -> dialog.cancel());
            builder.show();

            return true;
        }

        return false;
    }

    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();

        layout.setFlex(1);

        LayoutNode vnParent = new LayoutNode();
        vnParent.setFlex(1);
        vnParent.setFlexDirection(YogaFlexDirection.COLUMN);
        vnParent.setAlignItems(YogaAlign.STRETCH);

        LayoutHost toolbar = new LayoutHost(getContext());
        LayoutNode vn = toolbar.getLayout();
        layout.appendChild(vn);
        vn.applyStyles(".darkBar");
        vn.setFlexDirection(YogaFlexDirection.ROW);
        vn.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(10));
        vn.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(5));

        buttonList = new CircleIconButton(getContext());
        vn = buttonList.getLayout();
        toolbar.getLayout().appendChild(vn);
        buttonList.setCaption("\uE80D");
        buttonList.applyCaptionStyles("label.iconCamera.bigIcon.white");
        buttonList.setOnClickListener((View b)->changePane(b));

        buttonBar = new CircleIconButton(getContext());
        vn = buttonBar.getLayout();
        toolbar.getLayout().appendChild(vn);
        buttonBar.setCaption("\uE815");
        buttonBar.applyCaptionStyles("label.iconCamera.bigIcon.white");
        buttonBar.setOnClickListener((View b)->changePane(b));

        buttonInfo = new CircleIconButton(getContext());
        vn = buttonInfo.getLayout();
        toolbar.getLayout().appendChild(vn);
        buttonInfo.setCaption("\uE88F");
        buttonInfo.applyCaptionStyles("label.icon.bigIcon.white");
        buttonInfo.setOnClickListener((View btn) -> openInfo(btn));


        // This empty flexible node fills the space between the info button and the add button,
        // which pushes the add button to the far end of the toolbar row.
        vn = new LayoutNode();
        toolbar.getLayout().appendChild(vn);
        vn.setFlex(1);


        CircleIconButton actionButton = new CircleIconButton(getContext());
        vn = actionButton.getLayout();
        toolbar.getLayout().appendChild(vn);
        actionButton.setCaption("\uE148");
        actionButton.applyCaptionStyles("label.icon.bigIcon.white");
        actionButton.setOnClickListener((View b)->openAddEvent(b));

        android.widget.ListView v = new android.widget.ListView(getContext());
        v.setDivider(null);
        v.setDividerHeight(0);
        v.setCacheColorHint(Color.TRANSPARENT);
        // An empty StateListDrawable as selector means no highlight is drawn for pressed or
        // selected rows.
        v.setSelector(new StateListDrawable());

        listPane = new LayoutNode(v);
        vn = listPane;
        this.layout.appendChild(vn);
        listPane.setFlex(1);

        eventsAdapter = new EventsAdapter();
        v.setAdapter(eventsAdapter);
        v.setOnItemClickListener((adapterView, view, position, id)->onItemClick(adapterView, view, position, id));
        v.setOnItemLongClickListener((adapterView, view, position, id)->onItemLongClick(adapterView, view, position, id));


        /** chart */

        ScrollView scrollView = new ScrollView(getContext());

        graphPane = new LayoutNode(scrollView);
        vn = graphPane;
        this.layout.appendChild(vn);
        graphPane.setFlex(1);
        graphPane.setOverflow(YogaOverflow.SCROLL);
        // The chart pane starts hidden; the closing changePane(null) decides which pane is shown.
        graphPane.setDisplay(YogaDisplay.NONE);

        vn = new LayoutNode(getContext());
        graphPane.appendChild(vn);
        vn.setFlexDirection(YogaFlexDirection.COLUMN);
        vn.setAlignItems(YogaAlign.STRETCH);
        vn.view.setBackgroundColor(Color.WHITE);

        LayoutNode rowNode = new LayoutNode();
        vn.appendChild(rowNode);
        rowNode.setFlexDirection(YogaFlexDirection.ROW);
        rowNode.setAlignItems(YogaAlign.CENTER);
        rowNode.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(5));
        rowNode.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(11));

        CircleIconButton circleBtn = new CircleIconButton(getContext());
        rowNode.appendChild(new LayoutNode(circleBtn));
        circleBtn.setCaption("\uE314");
        circleBtn.setOnClickListener((View b) -> showPreviousWeek(b));

        bbarLbl = new TextLabel(getContext());
        rowNode.appendChild(bbarLbl);
        bbarLbl.applyStyles("label.colored.centered");
        bbarLbl.setFlex(1);

        circleBtn = new CircleIconButton(getContext());
        rowNode.appendChild(new LayoutNode(circleBtn));
        circleBtn.setCaption("\uE315");
        circleBtn.setOnClickListener((View b) -> showNextWeek(b));

        rowNode = new LayoutNode(getContext());
        vn.appendChild(rowNode);
        rowNode.applyStyles(".darkLine");
        rowNode.setHeight(DisplayUtils.getDensityScale());

        rowNode  = new LayoutNode(getContext());
        vn.appendChild(rowNode);
        rowNode.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(17));
        rowNode.setPadding(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));
        rowNode.setPadding(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(17));
        TextLabel lbl = new TextLabel(getContext());
        rowNode.appendChild(lbl);
        lbl.setLabelText(AppHelper.getString("lzd_rheuma_graph"));
        lbl.applyStyles("label.black");

        graphView = new BarGraphView(getContext());
        LayoutNode graphNode = new LayoutNode(graphView);
        vn.appendChild(graphNode);
        graphNode.setHeight(DisplayUtils.dpToPxInt(250));





        // Reacts only to messages whose message is "lb_changed" and whose type is "lb". observeOn
        // moves handling to the main thread, because refresh updates views. The subscription goes
        // into compositeDisposable along with the view's other subscriptions.
        Disposable d = ServiceLocator.getInstance().getService(AppMessageService.class)
                .getSubject()
                .filter((Object msg) -> {
                    return (((AppMessageEvent)msg).message.equals("lb_changed"))
                                    && ((AppMessageEvent)msg).type.equals("lb");
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (AppMessageEvent e) -> onLogbookChanged(e) ,
                        error -> {
                            Log.e(TAG, "got error in headache listview: " + error.getMessage());
                            error.printStackTrace();
                        },
                        () -> Log.d(TAG, "lb_changed handler finished"
                        ));

        compositeDisposable.add(d);


        // Shows the pane selected by state and loads its data for the first time.
        changePane(null);
    }

    @Override
    public void refresh() {
        // State 0 loads the list, and any other value loads the chart.
        if(state == 0) {
            eventsAdapter.reload(getLogbook());
        }
        else {
            updateGraph();
        }
    }

    @Override
    public void restoreState(String json) {
        super.restoreState(json);

        if(json != null) {
            try {
                JSONObject data = new JSONObject(json);
                // pane_state is applied before the date is parsed. If the date string is missing
                // or malformed, state keeps the restored value but changePane is not called here.
                state = data.getInt("pane_state");
                // The pattern matches the one in saveState, so the charted week survives a save
                // and restore, though milliseconds are dropped.
                currentGraphDate = DateHelper.parse(
                        data.getString("current_graph_date"),
                        "yyyyMMddHHmmss",
                        DateHelper.locale_en_US_POSIX, TimeZone.getDefault());

                changePane(null);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String saveState() {
        // Stays null if building the JSON fails, and restoreState skips a null input.
        String json = null;

        try {
            JSONObject data = new JSONObject();
            data.put("pane_state", state);
            data.put("current_graph_date",
                    DateHelper.format(currentGraphDate, "yyyyMMddHHmmss", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));

            json = data.toString();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return json;
    }
}
