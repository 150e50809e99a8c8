/*
 * Signs a user in with email and password and moves to the tab screen on success. A tap on login
 * validates the two fields, shows a progress dialog and starts the login. The outcome does not
 * come back from that call but as an account message on the app message bus, which onAppMessage
 * handles on the main thread. That handler closes the progress dialog, then either marks the
 * account as logged in and opens the tab screen in a fresh task, or shows the failure text. Form
 * values survive recreation as a JSON string in the saved state, the bus subscription is disposed
 * in onDestroy, and a link opens the password reset screen.
 */
package com.elbetec.praxis_app.account.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.EmailValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.AppMessageService;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import app.form.layout.CaptionButton;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ToolbarActivity {

	/**
	 * Field names, used both to create the two fields and to read their values at login.
	 */
	private final String MAIL = "mail";
	private final String PASSWORD = "password";

	private Form frm;
	/**
	 * Shown while a login is in flight. It stays null until the first valid login tap, hence the
	 * null check before dismissing.
	 */
	ProgressDialog progressDialog;

	/**
	 * Holds the message-bus subscription so onDestroy can end it and stop events from reaching a
	 * destroyed activity.
	 */
	private final CompositeDisposable compositeDisposable = new CompositeDisposable();

	private void onForgotPasswordClicked(View source) {
		Intent resetPwdActivity = new Intent(source.getContext(), PasswordResetActivity.class);
		startActivity(resetPwdActivity);
	}

	/**
	 * Validation runs first, so invalid input never reaches the login call. That call returns
	 * nothing here; its outcome comes back later as an account message in onAppMessage, which also
	 * closes the progress dialog.
	 */
	private void onLoginClicked(View source) {
		frm.validate();
		if (frm.isValid()) {
			progressDialog = ProgressDialogHelper.show(source.getContext(), AppHelper.getString("progress_dialog_generic_message"));
			MyApplication.instance.getLastAccountVersion()
					.login(frm.getField(MAIL).getValue(), frm.getField(PASSWORD).getValue());
		} else {
			Log.d("ToolbarActivity", "frm is not valid");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(AppHelper.getString("error"));
			builder.setMessage(frm.getFirstErrorString(""));
			builder.setPositiveButton(AppHelper.getString("ok"), (dialog, i) -> dialog.cancel());
			builder.show();
		}
	}

	/**
	 * Messages of other types are ignored. Any account message closes the progress dialog, even
	 * one that is neither of the two handled here. On success the new-task and clear-task flags
	 * empty the back stack, so back does not return to the login screen.
	 */
	private void onAppMessage(AppMessageEvent e) {
		if (e.type.equals("account")) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (e.message.equals("logged_in")) {
				AccountInfo.getInstance().logIn();
				Intent intent = new Intent(this, TabActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			} else if (e.message.equals("cannot_login")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String error = e.description;
				builder.setMessage(error);
				builder.setPositiveButton(R.string.ok, null);
				builder.show();
			}
		}
	}

	/**
	 * Error handler of the message subscription. An RxJava stream ends after onError, so once this
	 * runs no further account messages reach this screen.
	 */
	private void onLoginError(Throwable t) {
		ProgressDialogHelper.dismiss(progressDialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(AppHelper.getString("error"));
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}

	/**
	 * Listeners are method references created once as fields and attached to the buttons in
	 * onCreate.
	 */
	private final View.OnClickListener onClickListenerForgotPassword = this::onForgotPasswordClicked;

	private final View.OnClickListener onClickListenerLogin = this::onLoginClicked;

	/**
	 * Reverses onSaveInstanceState by writing each saved key back into the field of that name. A
	 * JSONException, whether from parsing the string or from reading a key, ends the restore
	 * there. Fields restored before that point keep their values.
	 */
	private void restoreValuesFromJSon(String savedFormData) {
		try {
			JSONObject data = new JSONObject(savedFormData);

			final Iterator<String> iterator = data.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				Field field = frm.getField(key);
				if (field instanceof ListField && ((ListField) field).isMultiple) {
					// values of multiple-choice fields are stored as a JSON set
					try {
						Gson gson = new Gson();
						Type listType = new TypeToken<HashSet<String>>() {
						}.getType();
						// A value that fails to parse as a set is dropped, and the field keeps its
						// current selection.
						HashSet<String> x = gson.fromJson(data.getString(key), listType);
						((ListField) field).setValues(x);
					} catch (Exception e) {
					}
				} else {
					// Every other key, including one with no matching field, is handed to the form
					// as a plain string.
					frm.setValue(key, data.getString(key));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The keyboard stays hidden when the screen opens, until a field is focused.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		ScrollView scroller = new ScrollView(this);
		LayoutNode scrollView = new LayoutNode(scroller);
		root.appendChild(scrollView);

		// The single child of the scroll view; it stacks the fields, the login button and the
		// forgotten-password link, with room above them.
		LayoutNode panel = new LayoutNode(this);
		panel.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(70));
		panel.setPadding(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(20));
		panel.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(10));

		scrollView.appendChild(panel);

		frm = new Form();
		frm.controlset = "whitefields";

		// The email must be non-empty and pass the email validator. The caption is empty, so only
		// the placeholder labels the field.
		frm.addField(new StringField(MAIL, "").setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
				.setCaption("").setPlaceholder(AppHelper.getString("email_address")).addValidator(new NotemptyValidator())
				.addValidator(new EmailValidator()));

		// The password gets the not-empty check plus TrimValidator, and its caption is empty as
		// well.
		frm.addField(new StringField(PASSWORD, "").setInputType(129).setCaption("")
				.setPlaceholder(AppHelper.getString("enter_password")).addValidator(new NotemptyValidator())
				.addValidator(new TrimValidator()));

		LayoutNode fields = frm.createYlayouts(this);
		fields.setWidthPercent(100);
		// Fields, login button and link share the same 360 dp maximum width and are centred, so
		// they line up on wide screens.
		fields.setMaxWidth(DisplayUtils.dpToPxInt(360));
		fields.setAlignSelf(YogaAlign.CENTER);
		fields.setPadding(YogaEdge.TOP, DisplayUtils.getDensityScale());
		fields.setPadding(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(10));
		panel.appendChild(fields);

		GreenButton btn = new GreenButton(this);
		btn.setCaption(AppHelper.getString("login"), false);
		btn.setOnClickListener(this.onClickListenerLogin);

		LayoutNode btnLayout = btn.getLayout();
		btnLayout.setAlignSelf(YogaAlign.CENTER);
		btnLayout.setWidthPercent(100);
		btnLayout.setMaxWidth(DisplayUtils.dpToPxInt(360));
		btnLayout.setHeight(DisplayUtils.dpToPxInt(46));

		panel.appendChild(btnLayout);

		CaptionButton button = new CaptionButton(this);
		button.setCaption(AppHelper.getString("password_forgotten"), false);
		button.applyCaptionStyles("label.darkColored");
		button.setOnClickListener(this.onClickListenerForgotPassword);

		LayoutNode buttonLayout = button.getLayout();
		buttonLayout.setAlignSelf(YogaAlign.CENTER);
		buttonLayout.setWidthPercent(100);
		buttonLayout.setMaxWidth(DisplayUtils.dpToPxInt(360));
		buttonLayout.setHeight(DisplayUtils.dpToPxInt(40));
		buttonLayout.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(15));

		panel.appendChild(buttonLayout);

		// Messages are observed on the main thread because onAppMessage shows dialogs and starts
		// activities. Completion of the bus needs no action.
		AppMessageService mEventBus = ServiceLocator.getInstance().getService(AppMessageService.class);
		Disposable disposable = mEventBus.getSubject().observeOn(AndroidSchedulers.mainThread())
				.subscribe(this::onAppMessage, this::onLoginError, () -> {
				});
		compositeDisposable.add(disposable);

		attachLayoutListeners();
		addContentView(root.view,
				new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onDestroy() {
		// Disposed before super, so no message handler runs against a finishing activity.
		compositeDisposable.dispose();
		super.onDestroy();
	}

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

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Checks for a null bundle before reading the saved form JSON written by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			restoreValuesFromJSon(savedInstanceState.getString("saved_form_data"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Values are stored as a JSON object of field name to string under saved_form_data, the
		// key restoreValuesFromJSon reads back, before super saves its own state.
		if (frm != null) {
			HashMap<String, String> values = frm.getValues();
			outState.putString("saved_form_data", (new JSONObject(values)).toString());
		}

		super.onSaveInstanceState(outState);
	}

}
