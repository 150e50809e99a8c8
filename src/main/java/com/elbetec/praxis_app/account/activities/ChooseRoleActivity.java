/*
 * Lets the user pick one role from a list built from the whitespace-separated userPossibleRoles
 * string and then continue with that role. The selection lives in the adapter's selectedRole. Item
 * taps set it, it is saved and restored with instance state, and it is read when next is tapped.
 * Until a private-data notice has been confirmed once (stored as role_agreed), next shows that
 * notice before going on. goNext then either returns the role to a logged-in caller as the
 * activity result or hands it to the registration dispatcher, which opens the next step. The list
 * sits in a Yoga root node that is laid out again whenever the size changes.
 */
package com.elbetec.praxis_app.account.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.RoleListInfo;
import com.elbetec.praxis_app.account.RolesListAdapter;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.file.FileUtils;

import app.form.layout.LayoutNode;

import java.util.ArrayList;
import java.util.List;

public class ChooseRoleActivity extends ToolbarActivity {
	private static final String TAG = "ChooseRoleActivity";

	/**
	 * Key used both for the result extra returned in goNext and for the saved instance state
	 * entry, so one name carries the chosen role in both places.
	 */
	public static final String FUNCTION_CHOSEN = "userRole choosen";
	/**
	 * Intent extra that, when present, decides shouldStartNextActivity; without it the value falls
	 * back to whether the account is logged in.
	 */
	public static final String SHOULD_START_NEXT_ACTIVITY = "should_start_next_actitity";
	boolean shouldStartNextActivity = false;
	SharedPreferences prefs;

	ListView rolesList;
	/**
	 * Holds the list items and the current selection in selectedRole, which the other methods
	 * read. It is created in onCreate, so no handler may touch it before that.
	 */
	private RolesListAdapter adapter;

	/**
	 * OK handler of the private-data notice. The flag is stored first, so later taps on next skip
	 * the notice.
	 */
	private void onPrivateDataAgreed(DialogInterface dialog, int which) {
		AccountInfo.getInstance().setPref("role_agreed", true);
		goNext();
	}

	/**
	 * Goes on only when a role has been picked, which needs selectedRole to be non-null. Until OK
	 * on the notice stores role_agreed, every tap shows the notice again, including after it was
	 * dismissed without OK.
	 */
	private void onNextClicked(View v) {
		if (!adapter.selectedRole.isEmpty()) {
			if (AccountInfo.getInstance().getPref("role_agreed")) {
				goNext();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.private_data_mode_info);
				builder.setPositiveButton(R.string.ok, this::onPrivateDataAgreed);

				builder.show();
			}
		} else {
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
			builder.setMessage(R.string.no_function_chosen);
			builder.setPositiveButton(R.string.ok, null);

			builder.show();
		}
	}

	/**
	 * The selection is stored by role name rather than by position. A position for which the
	 * adapter returns null, or an item whose isClickable is false, leaves the selection as it is.
	 */
	private void onRoleItemClicked(AdapterView<?> parent, View view, int position, long id) {
		ListInfo item = adapter.getListItem(position);
		if (item != null && item.isClickable) {
			adapter.selectedRole = item.name;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds the whole list as one header item followed by one selectable row per role name. For
	 * example "doctor  nurse" splits on runs of whitespace into two rows. A leading space would
	 * also give a first row with an empty name, because split keeps a leading empty token. If the
	 * string is missing, only the header is shown.
	 */
	private void loadRoles() {
		List<ListInfo> items = new ArrayList<>();

		HeaderListinfo header = new HeaderListinfo();
		header.subtitle = AppHelper.getString("register_as");
		items.add(header);

		// possible roles are given as a whitespace-separated list
		String userRoles = AppHelper.getString("userPossibleRoles");
		if (userRoles != null) {
			String[] list = userRoles.split("\\s+");
			for (String description : list) {
				RoleListInfo item = new RoleListInfo();
				item.icon = "\uE5CA";
				item.isClickable = true;
				item.name = description;
				item.type = "role";

				items.add(item);
			}
		}

		adapter.setItems(items);
		adapter.notifyDataSetChanged();
	}

	/**
	 * There are two exits. A logged-in caller gets the role back as RESULT_OK and this screen
	 * closes. Otherwise the role goes into the registration dispatcher, which picks the next
	 * screen from the current_step extra, and this screen stays on the back stack.
	 */
	public void goNext() {
		boolean isLoggedIn = AccountInfo.getInstance().isLoggedIn();
		if (isLoggedIn) {
			Intent result = new Intent();
			result.putExtra(FUNCTION_CHOSEN, adapter.selectedRole);
			setResult(RESULT_OK, result);
			finish();
		} else {
			RegisterDispatcher dispatcher = RegisterDispatcher.getInstance();
			Log.d(TAG, "role: " + adapter.selectedRole);
			dispatcher.setValue("selected_role", adapter.selectedRole);
			Intent next = dispatcher.activityForNextStep(this, getIntent().getStringExtra("current_step"));
			startActivity(next);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		YToolbarTextButton titleButton = new YToolbarTextButton(this);
		titleButton.setCaption(AppHelper.getString("next"));
		toolbar.addRightButton(titleButton);
		titleButton.setOnClickListener(this::onNextClicked);

		// Default result, so leaving with back reports cancellation; goNext overwrites it with
		// RESULT_OK.
		setResult(RESULT_CANCELED);

		rolesList = new ListView(this);
		rolesList.setDividerHeight(0);
		rolesList.setDivider(null);
		rolesList.setCacheColorHint(0);
		rolesList.setSelector(new StateListDrawable());
		rolesList.setOnItemClickListener(this::onRoleItemClicked);

		// With flex 1 the list takes the remaining space of the root node.
		LayoutNode listView = new LayoutNode(rolesList);
		root.appendChild(listView);
		listView.setFlex(1);

		prefs = FileUtils.getDefaultPreferences();

		if (getIntent().hasExtra(SHOULD_START_NEXT_ACTIVITY)) {
			shouldStartNextActivity = getIntent().getBooleanExtra(SHOULD_START_NEXT_ACTIVITY, false);
		} else {
			shouldStartNextActivity = AccountInfo.getInstance().isLoggedIn();
		}
		// The adapter must exist before loadRoles runs and before any click handler or state
		// restore touches selectedRole.
		adapter = new RolesListAdapter();
		rolesList.setAdapter(adapter);
		loadRoles();

		attachLayoutListeners();
		addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onFirstLayoutPass(int width, int height) {
		super.onFirstLayoutPass(width, height);

		// The Yoga layout is computed only once the size is known, here and again on every size
		// change below.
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
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so the adapter is already set. The empty default keeps selectedRole
		// non-null for the isEmpty check in onNextClicked.
		adapter.selectedRole = savedInstanceState.getString(FUNCTION_CHOSEN, "");
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only the selection is saved; onCreate rebuilds the list itself from resources.
		savedInstanceState.putString(FUNCTION_CHOSEN, adapter.selectedRole);
	}

}
