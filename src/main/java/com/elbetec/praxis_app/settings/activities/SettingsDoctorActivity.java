/*
 * Shows the doctors of a group in a filterable, pull-to-refresh list, loading them through
 * DoctorListProvider on an IO thread and delivering results on the main thread. The toolbar search
 * text feeds the adapter filter, whose long searches toggle the busy indicator through app
 * messages. A tap stores the doctor and starts ConfirmDoctorActivity; an OK result while logged in
 * is passed on to the caller and closes the screen. The Yoga layout under root is recomputed on
 * every size change.
 */
package com.elbetec.praxis_app.settings.activities;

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
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.doctors.activities.ConfirmDoctorActivity;
import com.elbetec.praxis_app.doctors.adapters.DoctorListAdapter;
import com.elbetec.praxis_app.doctors.providers.DoctorListProvider;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.utils.AppMessageService;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import app.form.layout.LayoutNode;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

/**
 * Searchable list of the doctors of one group ("GRUPPE", "" for all). A tapped doctor is put into
 * RegisterDispatcher as "selected_doctor" and ConfirmDoctorActivity confirms it, during
 * registration as the step "current_step" or, when logged in, as a change of the doctor.
 */
public class SettingsDoctorActivity extends ToolbarActivity {
    private static final String TAG = "doc:";
    /**
     * Request code for ConfirmDoctorActivity, checked in onActivityResult.
     */
    private static final int REQUEST_CONFIRM_DOCTOR = 1;

    /**
     * Group key from the intent, "" when none was passed; reused for pull-to-refresh reloads and
     * forwarded to the confirmation.
     */
    private String gruppe;
    private DoctorListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    /**
     * The position indexes the adapter directly; the doctor travels through RegisterDispatcher
     * rather than the intent, and only the group and step go as extras.
     */
    private void onDoctorClicked(AdapterView<?> parent, View view, int position, long id) {
        DoctorShortInfo doctor = adapter.getItem(position);
        RegisterDispatcher.getInstance().setValue("selected_doctor", doctor);

        Intent intent = new Intent(this, ConfirmDoctorActivity.class);
        intent.putExtra("GRUPPE", gruppe);
        // Forwarded unchanged; it is null when this screen was started without current_step.
        intent.putExtra("current_step", getIntent().getStringExtra("current_step"));
        startActivityForResult(intent, REQUEST_CONFIRM_DOCTOR);
    }

    /**
     * The filter posts "busy" when a search takes long and "not_busy" when it is done.
     */
    private void onAppMessage(AppMessageEvent msg) {
        // Only doctors_list messages matter; any other message value leaves the busy state as it
        // is.
        if (msg.type.equals("doctors_list")) {
            if (msg.message.equals("busy"))
                showBusy(null, "");
            else if (msg.message.equals("not_busy"))
                hideBusy();
        }
    }

    private void onDoctorsLoaded(List<DoctorShortInfo> doctors) {
        Log.d(TAG, "doctors loaded: " + doctors.size());
        hideBusy();
        // The spinner is stopped too, because the same handler serves both the first load and
        // pull-to-refresh reloads.
        refreshLayout.setRefreshing(false);
        adapter.addAll(doctors);
    }

    private void onLoadError(Throwable e) {
        Log.e(TAG, "cannot load doctors: " + e.getMessage());
        hideBusy();
        refreshLayout.setRefreshing(false);
        // Busy indicator and spinner are both ended before the alert, so a failed load does not
        // leave the screen blocked.
        showAlert(AppHelper.getString("error"), e.getMessage());
    }

    /**
     * Subscribes on an IO thread and observes on the main thread so the handlers may touch views;
     * the subscription is kept in disposables.
     */
    private void load(Observable<List<DoctorShortInfo>> doctors) {
        disposables.add(doctors
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDoctorsLoaded, this::onLoadError));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gruppe = getIntent().getStringExtra("GRUPPE");
        if (gruppe == null) gruppe = "";
        // Cancelled is the default result, so backing out tells the caller nothing was chosen.
        setResult(RESULT_CANCELED);

        toolbar.showSearchBar();
        toolbar.setSearchHint(AppHelper.getString("search_doctor"));
        // Each text change re-filters the adapter; adapter is assigned further down in onCreate,
        // before any typing can happen.
        toolbar.setOnTextChangedListener(text -> adapter.getFilter().filter(text));

        refreshLayout = new SwipeRefreshLayout(this);
        refreshLayout.setColorSchemeResources(R.color.primaryColor, R.color.primaryDarkColor);
        // The refresh layout takes the remaining height (flex 1) and stretches its children across
        // the width in a column.
        LayoutNode refreshNode = new LayoutNode(refreshLayout);
        refreshNode.setFlex(1f);
        refreshNode.setFlexDirection(YogaFlexDirection.COLUMN);
        refreshNode.setAlignItems(YogaAlign.STRETCH);
        root.appendChild(refreshNode);

        ListView listView = new ListView(this);
        // No dividers, no cache color hint and an empty StateListDrawable selector, so rows get no
        // built-in separators or press highlight.
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setCacheColorHint(0);
        listView.setSelector(new StateListDrawable());
        LayoutNode listNode = new LayoutNode(listView);
        listNode.setFlex(1f);
        refreshNode.appendChild(listNode);

        adapter = new DoctorListAdapter(listView);
        listView.setOnItemClickListener(this::onDoctorClicked);
        // A pull forces a remote load of the same group instead of loadRX.
        refreshLayout.setOnRefreshListener(() -> load(DoctorListProvider.getInstance().forceLoadRemotely(gruppe)));

        // App messages are handled on the main thread; errors on this stream are ignored by the
        // empty handler.
        disposables.add(ServiceLocator.getInstance().getService(AppMessageService.class).getSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAppMessage, error -> {}));

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));

        // The busy indicator stays until onDoctorsLoaded or onLoadError hides it.
        showBusy(null, "");
        load(DoctorListProvider.getInstance().loadRX(gruppe));
    }

    /**
     * A changed doctor (logged in) ends the choice; during registration the flow has moved on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a logged-in user ends the choice here; during registration an OK result leaves this
        // screen open.
        if (requestCode == REQUEST_CONFIRM_DOCTOR && resultCode == RESULT_OK && AccountInfo.getInstance().isLoggedIn()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // The Yoga tree is computed for the new size and then applied to the views; onLayoutChange
        // repeats the same two steps.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
