/*
 * Screen that creates a login. It builds a Yoga layout with a logo, two app name labels, a
 * validated form for an e-mail and a repeated password, a create button and a skip button. A valid
 * submit shows a progress dialog and calls createPassword on the application's account. The
 * outcome arrives later on the EventBus as an AppMessageEvent, which closes the dialog and either
 * logs in and finishes or shows the error description. Skip stores the current time in the default
 * preferences and finishes. The class is also a ServiceListItem that lists itself under Account
 * and opens itself when picked.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.SpacerField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.EmailValidator;
import com.elbetec.praxis_app.form.validator.LengthValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.file.FileUtils;

import app.form.layout.CaptionButton;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;
import app.form.layout.ThemeManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsSetPasswordActivity extends ToolbarActivity implements ServiceListItem {
    /**
     * Keys the form fields are registered under and read back by. Adding a field and reading it
     * must use the same key.
     */
    private final String MAIL = "mail";
    private final String PASSWORD = "password";
    private final String PASSWORD_REPEAT = "password_repeat";
    private final String SPACE = "space";
    private final String SPACE_2 = "space2";
    private Form frm;
    /**
     * Set on each valid submit and dismissed in onAppEvent. It is null until the first submit.
     */
    ProgressDialog progressDialog;


    private View.OnClickListener onClickListenerSkip = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Saves the time as day.month.year hours:minutes:seconds with German locale under
            // dateSetPasswordQuestion, and apply writes it in the background. No account call is
            // made, so skipping only records the time and closes the screen.
            FileUtils.getDefaultPreferences().edit().putString("dateSetPasswordQuestion", DateHelper.format(new Date(), "dd.MM.yyyy HH:mm:ss", Locale.GERMANY, null)).apply();
            finish();
        }
    };
    private View.OnClickListener onClickListenerSetPassword = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // All validators of every field run on each click, including the repeat check against
            // the password as typed at that moment.
            frm.validate();
            if (frm.isValid()) {
                // The dialog is kept in a field because the result comes back through onAppEvent,
                // not from createPassword, whose return value is not used.
                progressDialog = ProgressDialogHelper.show(v.getContext(), AppHelper.getString("progress_dialog_generic_message"));
                MyApplication.instance.getAccount().createPassword(frm.getField(MAIL).getValue(), frm.getField(PASSWORD).getValue());
            } else {
                // Invalid input shows only the first error, in a dialog whose OK button cancels
                // it. No progress dialog is opened on this path.
                android.util.Log.d("ToolbarActivity", "frm is not valid");
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsSetPasswordActivity.this);
                builder.setTitle(AppHelper.getString("error"));

                builder.setMessage(frm.getFirstErrorString(""));
                builder.setPositiveButton(AppHelper.getString("ok"), (dialog, which) -> dialog.cancel());
                builder.show();
            }

        }
    };

    /**
     * Android creates activities through a public no-argument constructor.
     */
    public SettingsSetPasswordActivity() {
    }

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> ret = new ArrayList<>();

        // One entry that names this class through classname and is grouped under Account.
        ListInfo info = new ListInfo();
        info.icon = "\uE0DA";
        info.name = "set_password";
        info.group = "Account";
        info.classname = getClass().getName();
        ret.add(info);

        return ret;
    }

    /**
     * Returns the error key not_match when the repeated value differs from the current PASSWORD
     * value, and null when they match. For example, password secret1 with repeat secret2 gives
     * not_match. The comparison is case-sensitive, and because the repeat must equal the password,
     * the password's length rule covers both fields.
     */
    private String validatePasswordRepeat(Field field, Form frm) {
        if (!frm.getValue(PASSWORD).equals(field.value)) {
            return "not_match";
        } else {
            return null;
        }
    }

    /**
     * Delivered on the main thread from onCreate until onDestroy, so events posted while paused
     * are still received.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppEvent(AppMessageEvent event) {
        // Every event closes the progress dialog first, whatever its type or message.
        ProgressDialogHelper.dismiss(progressDialog);

        // Only events of type account are acted on. Other messages of that type only close the
        // progress dialog.
        if (event.type.equals("account")) {
            if (event.message.equals(("password_created"))) {
                ProgressDialogHelper.dismiss(progressDialog);
                AccountInfo.getInstance().logIn();
                finish();
            } else if (event.message.equals("cannot_create_password")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsSetPasswordActivity.this);
                // The event's description is shown as is. The OK button has no listener, so it
                // only closes the dialog, and the form stays filled for another try.
                builder.setMessage(event.description);
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus requires a registered class to have at least one @Subscribe method; here that
        // is onAppEvent.
        EventBus.getDefault().register(this);

        // The keyboard stays hidden when the screen opens and appears only when a field is focused
        // by the user.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // This activity builds its own root node, which the layout callbacks and addContentView
        // below use.
        root = new LayoutNode(this);

        root.setPositionType(YogaPositionType.RELATIVE);
        root.setFlexDirection(YogaFlexDirection.COLUMN);
        root.setAlignItems(YogaAlign.STRETCH);

        ThemeManager.getInstance2().applyStyle(root.view, "app-background");

        // The form sits in a ScrollView so the content can scroll when it is taller than the
        // screen.
        ScrollView myScrollView = new ScrollView(this);
        LayoutNode node = new LayoutNode(myScrollView);
        root.appendChild(node);

        LayoutNode formNode = new LayoutNode(this);
        formNode.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(36));
        formNode.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(20));
        node.appendChild(formNode);

        LayoutNode logoNode = new LayoutNode(this);
        logoNode.setAlignSelf(YogaAlign.CENTER);
        logoNode.setHeight(DisplayUtils.dpToPxInt(80));
        logoNode.setWidth(DisplayUtils.dpToPxInt(80));
        logoNode.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(54));
        logoNode.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(4));
        logoNode.view.setBackgroundResource(R.drawable.logo);
        formNode.appendChild(logoNode);

        TextLabel labelAppName = new TextLabel(this);
        labelAppName.setLabelText(AppHelper.getString("app_header"));
        labelAppName.applyStyles("label.appName.darkColored");
        labelAppName.setAlignSelf(YogaAlign.CENTER);
        labelAppName.setWidthPercent(100);
        labelAppName.setMaxWidth(DisplayUtils.dpToPxInt(360));
        labelAppName.setMargin(YogaEdge.BOTTOM, 0);
        // A negative top margin of one density-scale unit pulls the label up against the element
        // above it.
        labelAppName.setMargin(YogaEdge.TOP, -DisplayUtils.getDensityScale());
        formNode.appendChild(labelAppName);

        TextLabel appNameLabel = new TextLabel(this);
        appNameLabel.setLabelText(AppHelper.getString("app_name"));
        appNameLabel.applyStyles("label.appName2.darkColored");
        appNameLabel.setAlignSelf(YogaAlign.CENTER);
        appNameLabel.setWidthPercent(100);
        appNameLabel.setMaxWidth(DisplayUtils.dpToPxInt(360));
        appNameLabel.setMargin(YogaEdge.BOTTOM, 0);
        appNameLabel.setMargin(YogaEdge.TOP, -DisplayUtils.getDensityScale());
        formNode.appendChild(appNameLabel);

        frm = new Form();
        frm.controlset = "whitefields";
        // addField returns the form, so the fields are chained in the order they appear on screen,
        // with the spacers adding gaps. The two password fields use the password input variation,
        // which masks the typed text.
        frm
                .addField(new SpacerField(SPACE, 30))
                .addField(new StringField(MAIL, "")
                        .setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                        .setCaption("")
                        .setPlaceholder(AppHelper.getString("email_address"))
                        .addValidator(new NotemptyValidator())
                        .addValidator(new EmailValidator()))
                .addField(new SpacerField(SPACE_2, 10))
                .addField(new StringField(PASSWORD, "")
                        .setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        .setCaption("")
                        .setPlaceholder(AppHelper.getString("enter_password"))
                        .addValidator(new NotemptyValidator())
                        .addValidator(new TrimValidator())
                        .addValidator(new LengthValidator(6, 200)))
                .addField(new StringField(PASSWORD_REPEAT, "")
                        .setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        .setCaption("")
                        .setPlaceholder(AppHelper.getString("repeat_password"))
                        .addValidator(new NotemptyValidator())
                        .addValidator((field, frm) -> validatePasswordRepeat(field, frm)));

        // The form's nodes are placed between the labels and the buttons.
        LayoutNode layoutform = frm.createYlayouts(this);
        layoutform.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(15));

        formNode.appendChild(layoutform);

        GreenButton setPasswordButton = new GreenButton(this);
        setPasswordButton.setCaption(AppHelper.getString("create_login"), false);
        setPasswordButton.setOnClickListener(onClickListenerSetPassword);
        LayoutNode setPasswordNode = new LayoutNode(setPasswordButton);
        formNode.appendChild(setPasswordNode);
        setPasswordNode.setAlignSelf(YogaAlign.CENTER);
        // Each button fills the form's width up to a cap of 360 dp and is centered when the form
        // is wider.
        setPasswordNode.setWidthPercent(100);
        setPasswordNode.setMaxWidth(DisplayUtils.dpToPxInt(360));
        setPasswordNode.setHeight(DisplayUtils.dpToPxInt(46));
        setPasswordNode.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(10));

        CaptionButton skipButton = new CaptionButton(this);
        skipButton.setCaption(AppHelper.getString("skip_login"), false);
        skipButton.applyCaptionStyles("label.darkColored.centered");
        skipButton.setOnClickListener(onClickListenerSkip);
        LayoutNode skipButtonNode = new LayoutNode(skipButton);
        formNode.appendChild(skipButtonNode);
        skipButtonNode.setAlignSelf(YogaAlign.CENTER);
        skipButtonNode.setWidthPercent(100);
        skipButtonNode.setMaxWidth(DisplayUtils.dpToPxInt(360));
        skipButtonNode.setHeight(DisplayUtils.dpToPxInt(40));
        skipButtonNode.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(5));


        attachLayoutListeners();
        // Added with MATCH_PARENT in both directions, so the root fills its parent.
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        // Layout is calculated for the size the callback reports and then applied to the views.
        // onLayoutChange repeats this after each resize.
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo item) {
        // Opens a new instance of this screen from the list fragment, with the boolean extra
        // useSerivicesLayout set to true. The item argument is not used.
        Intent i = new Intent(fragment.getContext(), SettingsSetPasswordActivity.class);
        i.putExtra("useSerivicesLayout", true);
        fragment.startActivity(i);
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo item) {
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with registering in onCreate, so the subscriber is never
        // registered twice.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean isAllowed() {
        // isAllowed never rejects the entry.
        return true;
    }

}
