/*
 * Lets the user change the password through a form with the old password, a new one and its
 * repetition, plus a change button and a link to the reset screen. onChangeClick validates the
 * form, marks the button busy, shows a progress dialog and calls changePassword on the
 * application's account, which returns nothing there. The outcome arrives as an AppMessageEvent on
 * the default EventBus, and onAppEvent handles it on the main thread: it dismisses the progress
 * dialog, clears busy and shows success or failure. The activity stays registered on the bus from
 * onCreate until onDestroy. The class also serves as a ServiceListItem whose entry opens this
 * screen.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.activities.PasswordResetActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.SpacerField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.LengthValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.ui.GreenButton;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.CaptionButton;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsChangePasswordActivity extends ToolbarActivity implements ServiceListItem {
    /**
     * Key of the spacer field between the old and new password fields.
     */
    private final String SPACE = "space";
    /**
     * Set by onChangeClick and dismissed by onAppEvent.
     */
    private ProgressDialog progress;

    /**
     * Field keys shared by the form setup and onChangeClick; validateConfirmMatches reads "new" as
     * a literal, so it must stay equal to NEW.
     */
    public static final String OLD = "old";
    public static final String CONFIRM = "confirm";
    public static final String NEW = "new";

    /**
     * One form instance, built in onCreate and read by onChangeClick.
     */
    private Form form = new Form();
    private ScrollView scrollView;
    private GreenButton greenButton;

    /**
     * AlertDialog buttons dismiss their dialog on click, so only the activity needs finishing.
     */
    private void closeOnOk(DialogInterface dialog, int n) {
        finish();
    }

    /**
     * Opens the reset screen on top; this one stays on the back stack.
     */
    private void onForgotPasswordClick(View v) {

        startActivity(new Intent(this, PasswordResetActivity.class));
    }

    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before anything else so that events reach onAppEvent from the start.
        EventBus.getDefault().register(this);

        toolbar.setTitle(AppHelper.getString("app_name"));

        scrollView = new ScrollView(this);
        LayoutNode scrollLayouts = new LayoutNode(scrollView);
        root.appendChild(scrollLayouts);
        scrollLayouts.setFlex(1);
        scrollLayouts.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollLayouts.setAlignItems(YogaAlign.STRETCH);
        scrollLayouts.setOverflow(YogaOverflow.SCROLL);
        // Order is old password, a spacer of 20, new password, then confirmation. The new password
        // must be non-empty and pass TrimValidator and LengthValidator(6, 200); the confirmation
        // must be non-empty and equal the new value.
        form.addField(
                new StringField(
                        OLD,
                        ""
                )
                        .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        .setCaption("")
                        .setPlaceholder(AppHelper.getString("old_password"))
                        .addValidator(new NotemptyValidator())
        )
                .addField(
                        new SpacerField(
                                SPACE,
                                20
                        )
                )
                .addField(
                        new StringField(
                                NEW,
                                ""
                        )
                                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                                .setCaption("")
                                .setPlaceholder(AppHelper.getString("new_password"))
                                .addValidator(new NotemptyValidator())
                                .addValidator(new TrimValidator())
                                .addValidator(new LengthValidator(6, 200))
                )
                .addField(
                        new StringField(
                                CONFIRM,
                                ""
                        )
                                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                                .setCaption("")
                                .setPlaceholder(AppHelper.getString("repeat_password"))
                                .addValidator(new NotemptyValidator())
                                .addValidator(
                                        (Field field, Form form) -> {
                                            // Returns an error key or null, as computed by
                                            // validateConfirmMatches.
                                            return validateConfirmMatches(field, form);
                                        }
                                )
                );

        form.controlset = "whitefields";
        LayoutNode sv = form.createYlayouts(this);

        // Fixed ids on the form pane and both buttons make them reachable through R.id.
        sv.view.setId(R.id.pane_form);

        sv.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(36));
        sv.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(20));
        scrollLayouts.appendChild(sv);


        // Appended inside the form's node, so both buttons scroll together with the fields.
        greenButton = new GreenButton(this);
        greenButton.setCaption(AppHelper.getString("change_password"), false);
        greenButton.setId(R.id.greenButton_change_password);
        LayoutNode cb1 = greenButton.getLayout();
        sv.appendChild(cb1);
        cb1.setAlignSelf(YogaAlign.CENTER);
        cb1.setWidthPercent(100);
        cb1.setMaxWidth(DisplayUtils.dpToPxInt(360));
        cb1.setHeight(DisplayUtils.dpToPxInt(46));
        cb1.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(10));
        greenButton.setOnClickListener(v -> {
            onChangeClick(v);
        });

        CaptionButton forgotButton = new CaptionButton(this);
        forgotButton.setCaption(AppHelper.getString("password_forgotten"), false);
        forgotButton.setId(R.id.yTextButton_password_forgotten);

        forgotButton.applyCaptionStyles("label.darkColored.centered");

        LayoutNode cb = forgotButton.getLayout();
        sv.appendChild(cb);
        cb.setAlignSelf(YogaAlign.CENTER);
        cb.setWidthPercent(100);
        cb.setMaxWidth(DisplayUtils.dpToPxInt(360));
        cb.setHeight(DisplayUtils.dpToPxInt(40));
        cb.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(5));
        forgotButton.setOnClickListener(v -> {
            onForgotPasswordClick(v);
        });

        attachLayoutListeners();

        this.addContentView(root.view, new YogaLayout.LayoutParams(
                YogaLayout.LayoutParams.MATCH_PARENT,YogaLayout.LayoutParams.MATCH_PARENT
        ));
    }

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> list = new ArrayList<>();
        ListInfo item = new ListInfo();
        item.icon = "\ue897";
        item.name = "change_password";
        item.group = "section_security";
        item.classname = getClass().getName();
        list.add(item);
        return list;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo listInfo) {
        Intent intent = new Intent(fragment.getActivity(), SettingsChangePasswordActivity.class);
        fragment.startActivity(intent);
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo listInfo) {
        // nothing to do
    }

    /**
     * Registered from onCreate until onDestroy, so events posted while paused are still received.
     */
    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no event reaches a destroyed screen.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // This method will be called when a AppMessageEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppEvent(final AppMessageEvent messageEvent) {
        // Runs for every AppMessageEvent, before the type check, so any posted event closes the
        // progress dialog.
        ProgressDialogHelper.dismiss(progress);
        // Only events of type "account" clear the busy flag; any other account message shows no
        // dialog.
        if (messageEvent.type.equals("account")) {
            greenButton.setBusy(false);
            // On success, pressing OK finishes the screen.
            if (messageEvent.message.equals("password_changed")) {
                AlertDialog.Builder adb = new AlertDialog.Builder(SettingsChangePasswordActivity.this);
                adb.setTitle(AppHelper.getString("change_password"));
                adb.setMessage(AppHelper.getString("saved_successfully"));
                adb.setPositiveButton(AppHelper.getString("ok"), (dialog, n) -> {
                    closeOnOk(dialog, n);
                });
                adb.show();

            } else if (messageEvent.message.equals("cannot_change_password")) {
                AlertDialog.Builder adb = new AlertDialog.Builder(SettingsChangePasswordActivity.this);
                adb.setTitle(AppHelper.getString("change_password"));
                adb.setMessage(messageEvent.description);
                adb.setPositiveButton(AppHelper.getString("ok"), null);
                adb.show();
            }
        }
    }

    /**
     * Returns the error key "not_match" when the value differs from the new password, otherwise
     * null, which counts as valid. It reads the new password from the form passed in, not from the
     * field, and compares exactly: new "abc123" with confirmation "abc124" gives "not_match", and
     * so does a difference only in case or spaces.
     */
    private String validateConfirmMatches(Field field, Form form) {
        if (!form.getValue("new").equals(field.value)) {
            return "not_match";
        } else {
            return null;
        }
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    /**
     * The busy check drops clicks while a request is pending; busy is cleared only when an
     * "account" event arrives.
     */
    private void onChangeClick(View v) {

        if (greenButton.isBusy()) {
            return;
        }
        form.validate();
        if (form.isValid()) {
            greenButton.setBusy(true);
            progress = ProgressDialogHelper.show(this, AppHelper.getString("progress_dialog_generic_message"));
            // Passes the new password first and the old one second, both as typed and untrimmed.
            MyApplication.instance.getAccount().changePassword(form.getValue(NEW), form.getValue(OLD));
        } else {
            // For an invalid form, shows the first error with the key prefix "change_password_".
            Log.d("ToolbarActivity", "form is not valid");
            AlertDialog.Builder adb = new AlertDialog.Builder(SettingsChangePasswordActivity.this);
            adb.setTitle(AppHelper.getString("change_password"));
            adb.setMessage(form.getFirstErrorString("change_password_"));
            adb.setPositiveButton(AppHelper.getString("ok"), (dialog, n) -> {
                dialog.cancel();
            });
            adb.show();
        }
    }
}
