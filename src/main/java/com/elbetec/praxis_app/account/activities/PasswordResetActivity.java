/*
 * Asks the backend to start a password reset for an email entered in a form that is loaded from
 * the app assets. Each button click runs one reactive chain: validation on the calling thread, the
 * request on an io thread, and the response dialog on the main thread. Invalid input stops the
 * chain at validation with an error dialog. A server error shows its message and keeps the screen
 * open, and on success a confirmation dialog appears whose closing finishes the screen. The
 * dialogHelper field holds the dialog of the latest stage shown, and form values are kept across
 * recreation as JSON in the saved state.
 */
package com.elbetec.praxis_app.account.activities;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.ui.DialogHelper;
import com.elbetec.praxis_app.ui.GreenButtonNew;
import com.elbetec.praxis_app.ui.ScrollViewWithPanel;
import com.elbetec.praxis_app.ui.formrenderer.WhiteFieldsFormRenderer;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.file.FileUtils;
import de.elbetec.libs.common.json.JsonValue;
import de.elbetec.libs.common.network.RequestParams;

import app.form.Field2;
import app.form.Form2;
import app.form.layout.DisplayUtils;
import app.form.layout.TouchButton;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Map;

public class PasswordResetActivity extends ToolbarActivity {
	private final String MAIL = "mail";

	/**
	 * Built from the form asset in onCreate and read by validation, by the request and by state
	 * saving.
	 */
	private Form2 frm;

	/**
	 * The dialog currently shown. The validation, error and success paths each replace it, and the
	 * close handlers close whichever one is current.
	 */
	private DialogHelper dialogHelper;

	/**
	 * Returns an empty stream, so a failed validation ends that click without a request being
	 * sent.
	 */
	private ObservableSource<TouchButton> onValidationDialogClosed(@Nullable DialogHelper.ClickType type) {
		dialogHelper.close();
		return Observable.empty();
	}

	private ObservableSource<Object> onErrorDialogClosed(@Nullable DialogHelper.ClickType type) {
		dialogHelper.close();
		return Observable.empty();
	}

	/**
	 * On success this closes the dialog, hides the keyboard, then finishes the screen.
	 */
	private ObservableSource<Object> onResetSuccessDialogClosed(GreenButtonNew btn, DialogHelper.ClickType type) {
		dialogHelper.close();
		btn.hideKeyboard();
		finish();
		return Observable.empty();
	}

	/**
	 * First stage of the click chain. On invalid input it marks the fields, clears the busy state
	 * so the button can be tapped again, and shows the first invalid field's error; the returned
	 * stream emits nothing, so the request stage is skipped. On valid input the button is passed
	 * on and stays busy until onResetResponse.
	 */
	private ObservableSource<TouchButton> onResetClicked(TouchButton btn) {
		frm.validate();
		if (!frm.isValid()) {
			frm.renderer.markErrors();
			btn.setBusy(false);
			Field2 firstError = (Field2) frm.getInvalidFields().get(0);
			dialogHelper = new DialogHelper(this, "", firstError.getFirstNiceError(), AppHelper.getString("ok"), null);
			return dialogHelper.getObservable().flatMap(this::onValidationDialogClosed);
		}
		return Observable.just(btn);
	}

	/**
	 * Runs on the io scheduler. It sends the trimmed email and the client id as parameters of a
	 * GET to the reset endpoint; for example " x " is sent as "x".
	 */
	private ObservableSource<Result> requestPasswordReset(TouchButton btn) {
		Result result = new Result("");
		RequestParams params = new RequestParams();
		params.put("email", frm.getValue("email").trim());
		params.put("client_id", AppHelper.getString("client_id"));
		result.put("request", params);
		return ServiceLocator.getInstance().getService(NetworkingService.class).performBackendRequest("GET",
				"patients/reset_password.xml", "patient", result);
	}

	/**
	 * Runs on the main thread and first clears the busy state. Only an ERROR status counts as
	 * failure and shows the server message; every other status is treated as success. The error
	 * dialog only closes, leaving the form open for another try.
	 */
	private ObservableSource<Object> onResetResponse(GreenButtonNew btn, Result result) {
		btn.setBusy(false);
		if (result.status == Result.ResultStatus.ERROR) {
			dialogHelper = new DialogHelper(this, "", result.message, AppHelper.getString("ok"), null);
			return dialogHelper.getObservable().flatMap(this::onErrorDialogClosed);

		} else {
			dialogHelper = new DialogHelper(this, "", AppHelper.getString("password_reset_success"),
					AppHelper.getString("ok"), null);
			return dialogHelper.getObservable().flatMap(type -> onResetSuccessDialogClosed(btn, type));
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		ScrollViewWithPanel scroller = new ScrollViewWithPanel(this);
		scroller.panel.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
		scroller.panel.setPadding(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(30));
		root.appendChild(scroller);

		// The form definition is read from the app assets and parsed by Form2. The renderer is
		// given the root node before it renders the form into the panel.
		String json = FileUtils.readAsset(this, "forms/reset_password.xml");
		frm = new Form2(json);
		frm.renderer = new WhiteFieldsFormRenderer();
		frm.renderer.setRootView(root);
		scroller.panel.appendChild(frm.renderer.renderForm(frm, this));
		GreenButtonNew btn = new GreenButtonNew(this, "button.green");
		btn.setCaption(AppHelper.getString("reset_password"));
		btn.setAlignSelf(YogaAlign.CENTER);
		btn.setWidthPercent(100);
		btn.setMaxWidth(DisplayUtils.dpToPxInt(360));
		btn.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(15));
		scroller.panel.appendChild(btn);

		// validate on the calling thread, send the request in the background, show the answer on the main thread
		Disposable disp = btn.onClickWithBusyCheck().flatMap(this::onResetClicked).observeOn(Schedulers.io())
				.flatMap(this::requestPasswordReset).observeOn(AndroidSchedulers.mainThread())
				.flatMap(result -> onResetResponse(btn, result)).subscribe();

		// Kept in the inherited disposables collection together with the activity's other
		// subscriptions.
		disposables.add(disp);
		attachLayoutListeners();

		addContentView(root.view,
				new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so frm and its renderer exist. The saved JSON object is turned back
		// into a map of name to value and pushed into the rendered fields.
		String frmJson = savedInstanceState.getString("frm");
		JsonValue frmValues = JsonValue.parse(frmJson);
		frm.setValues((Map<String, String>) frmValues.getValue());
		frm.renderer.applyFields(false, true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Values are stored as JSON under "frm", the key onRestoreInstanceState reads, before
		// super saves its own state.
		JsonValue json = new JsonValue(frm.getValues());
		outState.putString("frm", json.toString());
		super.onSaveInstanceState(outState);
	}

}
