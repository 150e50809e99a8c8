/*
 * A logbook screen that switches between two panes, a list of day rows from DayEventAdapter and a
 * weekly bar graph filled by a greenDAO query over one Monday-to-Sunday window. The public `state`
 * field picks which pane is shown and also which one refresh() reloads, and changePane applies the
 * display flags and then refreshes. onAttachToLayout builds the whole node tree (toolbar, both
 * panes, label, graph) and must run before changePane, refresh or updateGraph, which use those
 * fields. A subscription to app messages refreshes the view on a logbook-change event, and
 * saveState/restoreState carry the pane and graph week through a JSON string.
 */
package com.elbetec.praxis_app.lzd.schlaf;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.schlaf.activities.AddEventActivity;
import com.elbetec.praxis_app.lzd.schlaf.activities.DayListActivity;
import com.elbetec.praxis_app.lzd.schlaf.ui.BarsGraphView;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.DateHelper;

import app.form.layout.CircleIconButton;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutHost;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;
import org.json.JSONObject;

public class ListView extends LZD_View {

    private static final String TAG = "logbook.Startview";
    /**
     * Pane selector: 0 shows the list pane, any other value shows the graph pane; changePane and
     * refresh both branch on it, and it is persisted as "pane_state".
     */
    public int state = 0;

    private CircleIconButton buttonList;
    private CircleIconButton buttonBar;

    private CircleIconButton buttonInfo;

    private DayEventAdapter eventsAdapter;
    private LayoutNode listPane;
    private LayoutNode graphPane;
    private BarsGraphView graphView;

    private TextLabel bbarLbl;


    /**
     * Any day inside the week the graph shows; updateGraph turns it into that week's Monday, and
     * the arrow buttons move it by seven days at a time, so it starts in the current week.
     */
    private Date currentGraphDate = new Date();

    public ListView(Logbook logbook, LZD_LogbookActivity activity) {
        super(logbook, activity);
    }

    private void openInfo(View b) {
        Intent i = new Intent(getLogbookActivity(), TextViewActivity.class);
        i.putExtra("view_url","lzd_schlaf_info");
        getLogbookActivity().startActivity(i);
    }

    /**
     * Only the two pane buttons change state; null or any other view keeps the current value and
     * just reapplies it, which is how onAttachToLayout and restoreState bring the display in line
     * with state.
     */
    private void changePane(View b) {
        if (b == buttonList) {
            Log.d(TAG, "b1 clicked!");
            state = 0;
        }
        if (b == buttonBar) {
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
        // Reload after the display switch so only the pane that is now visible gets fresh data.
        refresh();
        // Re-run layout from the parent node so the new FLEX/NONE display takes effect; skipped
        // when this layout has no parent yet.
        LayoutNode layout = (LayoutNode)getLayout().getParent();
        if (layout != null)
            layout.applyToChildren();
    }

    private void openAddEvent(View b) {
        Intent i = new Intent(getLogbookActivity(), AddEventActivity.class);
        i.putExtra("logbook_id", getLogbook().uid);
        getLogbookActivity().startActivity(i);
    }

    private void onListItemClick(AdapterView parent, View v, int position, long id) {
        ListInfo info = eventsAdapter.getListItem(position);
        // Only DayListInfo rows open the day detail screen; any other kind of row returned by the
        // adapter is ignored on click.
        if (info instanceof DayListInfo) {
            DayListInfo dli = (DayListInfo)info;
            if (dli != null) {
                Intent i = new Intent(getLogbookActivity(), DayListActivity.class);
                i.putExtra("logbook_id", getLogbook().uid);
                // The detail screen gets both the logbook uid and the row's date under "day".
                i.putExtra("day", dli.date);
                getLogbookActivity().startActivity(i);
            }
        }
    }

    private void previousWeek(View b) {
        // Redraws right away through updateGraph, whichever pane is visible.
        currentGraphDate = DateHelper.addDays(currentGraphDate, -7);
        updateGraph();
    }

    private void nextWeek(View b) {
        currentGraphDate = DateHelper.addDays(currentGraphDate, 7);
        updateGraph();
    }

    private void onAppMessage(AppMessageEvent evt) {
        refresh();
    }

    private void updateGraph() {
        // The time is cleared in the default zone before finding the Monday, so the window does
        // not depend on the time of day currentGraphDate holds.
        Date d = DateHelper.clearTime(this.currentGraphDate, TimeZone.getDefault());
        Date monday = DateHelper.nearestMonday(d);
        Date sunday = DateHelper.addDays(monday, 7);
        // One second before the next Monday gives an inclusive end, e.g. Monday 00:00:00 plus 7
        // days minus 1 s is Sunday 23:59:59.
        sunday = DateHelper.addSeconds(sunday, -1);

        Log.d(TAG, "grp: events begin: " + monday + " and end: " + sunday);

        Locale loc = DateHelper.locale_en_US_POSIX;
        // Month numbers (pattern "M") decide the label form: if Monday and Sunday share a month,
        // days 3 and 9 give "3. - 9. " plus the German month name and year; otherwise Monday gets
        // its own month name, as in "28. " month " - 3. " month year.
        String mF = DateHelper.format(monday, "M", loc, TimeZone.getDefault());
        String sF = DateHelper.format(sunday, "M", loc, TimeZone.getDefault());

        String fs;
        if (mF.equals(sF)) {
            fs = DateHelper.format(monday, "d. - ", loc, TimeZone.getDefault());
        }
        else {
            fs = DateHelper.format(monday, "d. MMM - ", Locale.GERMANY, TimeZone.getDefault());
        }
        fs += DateHelper.format(sunday, "d. MMM yyyy", Locale.GERMANY, TimeZone.getDefault());
        bbarLbl.setLabelText(fs);

        // The graph's start day is set before its events so bars line up from Monday.
        graphView.start_day = monday;

        // Starts empty so a missing logbook or a failed query hands the graph an empty list.
        List events = new ArrayList<>();
        try {
            AbstractDao sess = DBHolder.getInstance().getDefSession().getEventDao();
            // When logbook.get() returns null the query is skipped and the empty list is kept.
            Logbook lb = logbook.get();
            if (lb != null) {
                QueryBuilder qb = sess.queryBuilder();
                // Events of this logbook that are not locally deleted and whose Start lies within
                // the inclusive Monday-to-Sunday window, newest first.
                qb.where(EventDao.Properties.Logbook_id.eq(lb.uid), new WhereCondition[]{
                        EventDao.Properties.IsLocalDeleted.eq(false),
                        EventDao.Properties.Start.ge(monday),
                        EventDao.Properties.Start.le(sunday)
                });
                qb.orderDesc(EventDao.Properties.Start);
                events = qb.list();
            }
        } catch (Exception e) {
            // Database errors are only printed; events stays as it was before the failing call.
            e.printStackTrace();
        }

        Log.d(TAG, "got " + events.size() + "events");

        this.graphView.events = events;
        // Invalidate asks the graph view to redraw with the new events.
        this.graphView.invalidate();
    }

    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();

        // The root takes all free space so the panes below the toolbar can flex to fill it.
        layout.setFlex(1);

        LayoutNode mainListNode = new LayoutNode();
        mainListNode.setFlex(1);
        mainListNode.setFlexDirection(YogaFlexDirection.COLUMN);
        mainListNode.setAlignItems(YogaAlign.STRETCH);

        LayoutHost host = new LayoutHost(getContext());
        LayoutNode mainNode = host.getLayout();
        layout.appendChild(mainNode);

        // Toolbar row: pane buttons and info button on the left, a flex spacer, then the add
        // button.
        mainNode.applyStyles(".darkBar");
        mainNode.setFlexDirection(YogaFlexDirection.ROW);
        mainNode.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(10));
        mainNode.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(5));

        buttonList = new CircleIconButton(getContext());
        LayoutNode buttonListNode = buttonList.getLayout();
        host.getLayout().appendChild(buttonListNode);
        buttonList.setCaption("\ue80d");
        buttonList.applyCaptionStyles("label.iconCamera.bigIcon.white");
        buttonList.setOnClickListener(v -> {
            changePane(v);
        });

        buttonBar = new CircleIconButton(getContext());
        LayoutNode buttonBarNode = buttonBar.getLayout();
        host.getLayout().appendChild(buttonBarNode);
        buttonBar.setCaption("\ue815");
        buttonBar.applyCaptionStyles("label.iconCamera.bigIcon.white");
        buttonBar.setOnClickListener(v -> {
            changePane(v);
        });

        buttonInfo = new CircleIconButton(getContext());
        LayoutNode buttonInfoNode = buttonInfo.getLayout();
        host.getLayout().appendChild(buttonInfoNode);
        buttonInfo.setCaption("\ue88f");
        buttonInfo.applyCaptionStyles("label.icon.bigIcon.white");
        buttonInfo.setOnClickListener(v -> {
            openInfo(v);
        });

        LayoutNode flexNode = new LayoutNode();
        host.getLayout().appendChild(flexNode);
        // The spacer absorbs the leftover width, pushing the add button to the right edge.
        flexNode.setFlex(1);

        CircleIconButton addButton = new CircleIconButton(getContext());
        LayoutNode addButtonNode = addButton.getLayout();
        host.getLayout().appendChild(addButtonNode);
        addButton.setCaption("\ue148");
        addButton.applyCaptionStyles("label.icon.bigIcon.white");
        addButton.setOnClickListener(v -> {
            openAddEvent(v);
        });

        // ---------
        // list pane
        android.widget.ListView lv = new android.widget.ListView(getContext());
        // Dividers, cache hint and selector are cleared; an empty StateListDrawable gives rows no
        // press highlight.
        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setCacheColorHint(0);
        lv.setSelector(new StateListDrawable());

        listPane = new LayoutNode(lv);
        layout.appendChild(listPane);

        // The list pane starts visible while the graph pane starts hidden; changePane at the end
        // of this method settles which one stays.
        listPane.setFlex(1);

        eventsAdapter = new DayEventAdapter();
        lv.setAdapter(eventsAdapter);
        lv.setOnItemClickListener((parent, v, position, id) -> {
             onListItemClick(parent,v,position,id);
        });

        // ---------
        // graph pane
        ScrollView sv = new ScrollView(getContext());
        graphPane = new LayoutNode(sv);
        layout.appendChild(graphPane);

        graphPane.setFlex(1);
        // The graph pane scrolls, so the fixed-height graph and the rows above it can exceed the
        // screen height.
        graphPane.setOverflow(YogaOverflow.SCROLL);
        graphPane.setDisplay(YogaDisplay.NONE);

        // White column holding the week navigation row, a thin line, a spacer and the graph.
        LayoutNode grpLyo = new LayoutNode(getContext());
        graphPane.appendChild(grpLyo);
        grpLyo.setFlexDirection(YogaFlexDirection.COLUMN);
        grpLyo.setAlignItems(YogaAlign.STRETCH);
        grpLyo.view.setBackgroundColor(0xFFFFFFFF);

        LayoutNode topRow = new LayoutNode();
        grpLyo.appendChild(topRow);
        topRow.setFlexDirection(YogaFlexDirection.ROW);
        topRow.setAlignItems(YogaAlign.CENTER);
        topRow.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(5));
        topRow.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(11));

        CircleIconButton bleftBtn = new CircleIconButton(getContext());
        topRow.appendChild(new LayoutNode(bleftBtn));
        bleftBtn.setCaption("\ue314");
        bleftBtn.setOnClickListener(v -> {
            previousWeek(v);
        });

        bbarLbl = new TextLabel(getContext());
        topRow.appendChild(bbarLbl);
        bbarLbl.applyStyles("label.colored.centered");
        bbarLbl.setFlex(1);

        CircleIconButton brightBtn = new CircleIconButton(getContext());
        topRow.appendChild(new LayoutNode(brightBtn));
        brightBtn.setCaption("\ue315");
        brightBtn.setOnClickListener(v -> {
            nextWeek(v);
        });

        LayoutNode line = new LayoutNode(getContext());
        grpLyo.appendChild(line);
        line.applyStyles(".darkLine");
        line.setHeight(DisplayUtils.getDensityScale());

        LayoutNode spacerList = new LayoutNode(getContext());
        grpLyo.appendChild(spacerList);
        spacerList.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(17));
        spacerList.setPadding(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));
        spacerList.setPadding(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(17));

        graphView = new BarsGraphView(getContext());
        LayoutNode graphNode = new LayoutNode(graphView);
        grpLyo.appendChild(graphNode);
        // The graph has a fixed height of 250 dp because the scrolling pane gives it no height to
        // flex into.
        graphNode.setHeight(DisplayUtils.dpToPxInt(250));

        // Only messages "lb_changed" of type "lb" pass; they are moved to the main thread because
        // refresh touches views, and the disposable joins compositeDisposable with this view's
        // other subscriptions.
        Disposable s = de.elbetec.libs.common.ServiceLocator.getInstance().getService(AppMessageService.class).getSubject().filter((AppMessageEvent evt) -> {
            return (evt.message.equals("lb_changed") && ((AppMessageEvent) evt).type.equals("lb"));
        }).observeOn(AndroidSchedulers.mainThread()).subscribe((AppMessageEvent evt) -> {
            this.onAppMessage(evt);
        }, (Throwable thr) -> {
            Log.e(TAG, "got error in schlaf listview: " + thr.getMessage());
            thr.printStackTrace();
        }, () -> {
            Log.d(TAG, "lb_changed handler finished");
        });
        compositeDisposable.add(s);

        // Applies the stored state to the panes and loads data; it must come after both panes, the
        // label and the graph exist.
        changePane(null);
    }

    @Override
    public void refresh() {
        // Only the visible pane reloads; a pane that was hidden gets its data when changePane
        // calls refresh again.
        if (state == 0) {
            eventsAdapter.reload(getLogbook());
        } else {
            updateGraph();
        }
    }

    @Override
    public void restoreState(String state) {
        super.restoreState(state);
        if (state != null) {
            try {
                JSONObject j = new JSONObject(state);
                this.state = j.getInt("pane_state");
                // Parsed with the same pattern, locale and default zone that saveState writes, so
                // the date round-trips to the second.
                this.currentGraphDate = DateHelper.parse(
                    j.getString("current_graph_date"),
                    "yyyyMMddHHmmss",
                    DateHelper.locale_en_US_POSIX,
                    TimeZone.getDefault()
                );
                // If a key is missing or the date fails to parse, the catch prints it, fields set
                // so far keep their new values and changePane is skipped.
                changePane(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String saveState() {
        try {
            JSONObject j = new JSONObject();
            j.put("pane_state", state);
            j.put("current_graph_date", DateHelper.format(
                    this.currentGraphDate,
                    "yyyyMMddHHmmss",
                    DateHelper.locale_en_US_POSIX,
                    TimeZone.getDefault()
            ));
            return j.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
