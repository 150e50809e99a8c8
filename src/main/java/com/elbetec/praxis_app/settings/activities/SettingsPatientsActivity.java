/*
 * Builds a settings screen that lists the account's patients, and also serves as the settings-menu
 * entry that opens that screen. onCreate puts a ListView into the Yoga root, fills it through
 * load, and subscribes to app messages on the main thread until onDestroy disposes the
 * subscription. Tapping a row opens PatientDataInputActivity, either empty or for one patient. A
 * long press asks for confirmation, shows a progress dialog and starts a remote delete. The
 * outcome arrives later as an app message that either reports the error or triggers a reload of
 * the list.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.form.layout.LayoutNode;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.settings.ListInfoAddPatient;
import com.elbetec.praxis_app.settings.ListInfoPatient;
import com.elbetec.praxis_app.utils.AppMessageService;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.file.FileUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class SettingsPatientsActivity extends ToolbarActivity implements ServiceListItem {

	private static final String TAG = "pats";
	/**
	 * Set only when a deletion is confirmed and null before that; handleAppMessage dismisses it
	 * when a failure or an account reload is reported.
	 */
	ProgressDialog progress;
	/**
	 * Holds the app-message subscription from onCreate so that onDestroy can stop it.
	 */
	CompositeDisposable compositeDisposable = new CompositeDisposable();
	/**
	 * Last patient list read from the account in load; it is left unchanged while the account is
	 * not ready.
	 */
	List<Patient> patients;
	private ListAdapter adapter;
	ListView listView;
	
	@Override
	public List<ListInfo> getListInfos() {
		List<ListInfo> list =  new ArrayList<>();
		ListInfo info = new ListInfo();
		info.icon = AppHelper.getString("patient_icon");
		info.name = "settings_extension_children";
		info.group = "Account";
		info.classname = getClass().getName();
		list.add(info);
		return list;
	}
	
	@Override
	public boolean isAllowed() {
		return true;
	}

	@Override
	public void onItemClick(Fragment context, ListInfo info) {
		// Clears the "startNextActivity" preference before the hosting fragment starts this
		// screen.
		FileUtils.getDefaultPreferences().edit().putBoolean("startNextActivity", false).apply();
		Intent intent = new Intent(context.getActivity(), SettingsPatientsActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onItemLongClick(Fragment context, ListInfo info) {

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		toolbar.setTitle(AppHelper.getString("app_name"));

		listView = new ListView(this);
		listView.setDividerHeight(0);
		listView.setDivider(null);
		listView.setCacheColorHint(Color.TRANSPARENT);
		// An empty StateListDrawable has no state images, so pressed rows show no highlight.
		StateListDrawable drawable = new StateListDrawable();
		listView.setSelector(drawable);
		
		// Flex 1 lets the list take the free space of the root node.
		LayoutNode layoutNode = new LayoutNode(listView);
		root.appendChild(layoutNode);
		layoutNode.setFlex(1f);

		adapter = new ListAdapter();
		listView.setAdapter(adapter);
		load();

		listView.setOnItemClickListener((parent, view, position, id) -> handleItemClick(parent, view, position, id));

		listView.setOnItemLongClickListener((parent, view, position, id) -> handleItemLongClick(parent, view, position, id));

		// observe app messages on the main thread
		Disposable disposable = ServiceLocator.getInstance().getService(AppMessageService.class).getSubject().observeOn(AndroidSchedulers.mainThread()).subscribe(appMessageEvent -> {
			handleAppMessage(appMessageEvent);

		});
		// Collected so the lambda stops receiving events once the activity is destroyed.
		compositeDisposable.add(disposable);
		
		attachLayoutListeners();
		// The root view is attached last; its sizes are computed later in onFirstLayoutPass and
		// onLayoutChange.
		addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The add row opens the input screen with no extra, while a patient row passes that patient's
	 * ID as "extra_children". Header rows and positions without an item do nothing.
	 */
	private void handleItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListInfo li = adapter.getListItem(position);
		if (li == null)
			return;

		if (li instanceof ListInfoAddPatient) {
			startActivity(new Intent(SettingsPatientsActivity.this, PatientDataInputActivity.class));
		}

		if (li instanceof ListInfoPatient) {
			Intent intent = new Intent(SettingsPatientsActivity.this, PatientDataInputActivity.class);
			intent.putExtra("extra_children", ((ListInfoPatient) li).getPatient().ID);
			startActivity(intent);
		}


	}

	/**
	 * Returns true, consuming the press, only for patient rows; every other row returns false and
	 * shows no dialog.
	 */
	private boolean handleItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		ListInfo li = adapter.getListItem(position);
		if (li == null)
			return false;

		if (li instanceof ListInfoPatient) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(R.string.patient_del_message);
			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog is kept in the field so that a later app message can close it.
					progress = ProgressDialogHelper.show(view.getContext(), AppHelper.getString("progress_delete_child_text"));

					((ListInfoPatient) li).getPatient().deleteRemotely();
				}
			});

			alert.setNegativeButton(R.string.no, null);
			alert.show();
			return true;
		}

		return false;
	}

	/**
	 * A "patient_deleted" message does nothing, so after a successful delete the progress dialog
	 * stays open until "account_reloaded" arrives. That reload rebuilds the list only while the
	 * dialog is showing, which means only after a delete started here.
	 */
	private void handleAppMessage(AppMessageEvent event) {
		if (event.type.equals("patient")) {
			if (event.message.equals("patient_deleted")) {} else if (event.message.equals("cannot_delete_patient")) {
				if (progress != null && progress.isShowing())
					progress.dismiss();

				AlertDialog.Builder alert2 = new AlertDialog.Builder(SettingsPatientsActivity.this);
				alert2.setMessage(event.description);
				alert2.setPositiveButton(R.string.ok, null);

				alert2.show();
			}
		}

		if (event.type.equals("account")) {
			if (event.message.equals("account_reloaded")) {
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
					load();
				}
			}
		}
	}

	/**
	 * Rows are rebuilt in a fixed order: a header, the add row, then one row per patient if the
	 * account is ready. For example, a ready account with two patients gives four rows, and a
	 * not-ready account gives two.
	 */
	private void load() {
		final List<ListInfo> list = new ArrayList<ListInfo>();
		// The adapter receives the list before it is filled; it is set again and notified once the
		// list is complete.
		adapter.setItems(list);

		HeaderListinfo ltext = new HeaderListinfo();
		ltext.name = AppHelper.getString("settings_extension_children");
		list.add(ltext);

		list.add(new ListInfoAddPatient());

		if (MyApplication.instance.getAccount().isReady) {
			patients = MyApplication.instance.getAccount().patients;

			for (Patient child : patients) {
				list.add(new ListInfoPatient(child));
			}
		}

		adapter.setItems(list);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onLayoutChange(int width, int height) {
		super.onLayoutChange(width, height);
		// Recomputes the layout tree for the new size and applies it to the views, the same steps
		// as the first layout pass.
		root.calculateLayout(width, height);
		root.apply();
	}


	@Override
	protected void onFirstLayoutPass(int width, int height) {
		super.onFirstLayoutPass(width, height);
		root.calculateLayout(width, height);
		root.apply();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on each resume shows patient changes made while another screen was in front,
		// such as PatientDataInputActivity.
		load();
	}

	@Override
	protected void onDestroy() {
		// Disposed before super.onDestroy so that no message handler runs on a destroyed activity.
		compositeDisposable.dispose();
		super.onDestroy();
	}
}
