/*
 * Screen that shows the doctor stored under "selected_doctor" in RegisterDispatcher, followed by
 * that doctor's colleagues, and confirms the choice through the toolbar's next button. If no user
 * is logged in, confirming moves the registration flow on to its next step. If a user is logged
 * in, confirming compares the choice with the account's current doctor and asks the account to
 * change doctor. The outcome then arrives as "account" app messages, which dismiss the progress
 * dialog and close the screen. `dialog` and `isDoctorchanged` carry state from `changeDoctor` over
 * to `onAppMessage`.
 */
package com.elbetec.praxis_app.doctors.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.model.Colleague;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.chat.ChatSource;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.doctors.ListInfoColleague;
import com.elbetec.praxis_app.doctors.ListInfoDoctor;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.FirebaseService;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import app.form.layout.LayoutNode;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class ConfirmDoctorActivity extends ToolbarActivity
{
    static final String TAG = "doc:";
    String gruppe;
    private ListView listView;
    /**
     * Filled from RegisterDispatcher in `onCreate`; if it is null, the activity finishes before
     * building any UI.
     */
    DoctorShortInfo chosenDoctor;
    private ListAdapter adapter;
    /**
     * Decided once in `onCreate`, from whether a user is logged in. It selects between the
     * registration path and the doctor-change path in `onNextClicked`.
     */
    boolean inUpdateMode = false;
    Doctor previousDoctor;
    /**
     * Set by a "doctor_changed" message. An "account_reloaded" message closes the screen only
     * after this is set, so a reload that was not preceded by a change is ignored.
     */
    Boolean isDoctorchanged = false;
    /**
     * Holds the app message subscription so that `onDestroy` can dispose of it.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Progress dialog shown by `changeDoctor` and dismissed by `onAppMessage` when a result
     * message arrives.
     */
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        toolbar.setTitle(AppHelper.getString("activity_chosen_doctor_label"));
        YToolbarTextButton buttonNext = new YToolbarTextButton(this);
        buttonNext.setCaption(AppHelper.getString("next"));
        toolbar.addRightButton(buttonNext);
        buttonNext.setOnClickListener(v -> {
            ConfirmDoctorActivity.this.onNextClicked(v);
        });

        gruppe = getIntent().getStringExtra("GRUPPE");
        // CANCELED is the default, so leaving by back reports that nothing was confirmed;
        // `onNextClicked` and the success message replace it with OK.
        setResult(RESULT_CANCELED);
        inUpdateMode = AccountInfo.getInstance().isLoggedIn();
        Log.d(TAG, "in update mode: " + inUpdateMode);
        if (inUpdateMode)
        {
            // If the account has no doctor, previousDoctor stays null, and `onNextClicked` then
            // changes doctor with full cleanup and no prompt.
            if (MyApplication.instance.getAccount().doctor != null)
                previousDoctor = MyApplication.instance.getAccount().doctor;
        }

        if (!inUpdateMode)
        {
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("confirm_doctor");
        }

        chosenDoctor = (DoctorShortInfo) RegisterDispatcher.getInstance().getValue("selected_doctor");

        // The early return skips building the list, subscribing to messages and attaching the
        // layout.
        if (chosenDoctor == null)
        {
            finish();
            return;
        }

        // Removing the dividers and setting an empty StateListDrawable as the selector lets cells
        // draw without separators or a tap highlight.
        listView = new ListView(this);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setCacheColorHint(0);
        listView.setSelector(new StateListDrawable());

        // Flex 1 lets the list take all the space in the root that the toolbar does not use.
        LayoutNode listNode = new LayoutNode(listView);
        root.appendChild(listNode);
        listNode.setFlex(1.0F);

        adapter = new ListAdapter();
        listView.setAdapter(adapter);

        load();

        // Messages are observed on the main thread because the handler dismisses and shows dialogs
        // and finishes the activity; errors and completion are ignored.
        Disposable disp = ServiceLocator.getInstance().getService(AppMessageService.class).getSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    ConfirmDoctorActivity.this.onAppMessage(res);
                }, error -> {}, () -> {});

        compositeDisposable.add(disp);

        attachLayoutListeners();

        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Only "account" messages count. The sequence "doctor_changed" then "account_reloaded" reloads
     * TherapyFeed and finishes with OK. "cannot_change_doctor" shows the message's description,
     * and tapping OK finishes with the result already set.
     */
    private void onAppMessage(AppMessageEvent msg) {
            if (msg.type.equals("account")) {
                if (msg.message.equals("doctor_changed"))
                    isDoctorchanged = true;

                else if (msg.message.equals("account_reloaded") && isDoctorchanged) {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    TherapyFeed.reload();
                    setResult(RESULT_OK);
                    finish();
                }
                else if(msg.message.equals("cannot_change_doctor")) {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(msg.description);
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> ConfirmDoctorActivity.this.exitOnCannotChange(dialog, which));
                    builder.show();
                }
            }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing of the subscription stops app messages from reaching an activity that has been
        // destroyed.
        compositeDisposable.clear();
    }

    private void exitOnCannotChange(DialogInterface dialogInterface, int i) {

        ConfirmDoctorActivity.this.finish();
    }

    /**
     * Builds a header, then the doctor row, then, only if there are colleagues, a second header
     * with one row per colleague. For example, a doctor with two colleagues gives five rows.
     */
    private void load() {
        List<ListInfo> items = new ArrayList<>();
        ListInfo item;

        item = new HeaderListinfo();
        item.name = AppHelper.getString("chosen_doctor_text");
        items.add(item);

        if (chosenDoctor != null) {
            items.add(new ListInfoDoctor(chosenDoctor));

            if (chosenDoctor.colleagues.size() != 0) {
                item = new HeaderListinfo();
                item.name = AppHelper.getString("chosen_doctor_colleagues");
                items.add(item);

                for (Colleague col : chosenDoctor.colleagues)
                    items.add(new ListInfoColleague(col));
            }
        }

        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    private void onNextClicked(View v) {
        // OK is set in every branch, including those that only show a message.
        setResult(RESULT_OK);
        if (!inUpdateMode) {
            // The next step depends on the "current_step" extra; GRUPPE is passed on so later
            // steps keep the chosen group.
            Intent intent = RegisterDispatcher.getInstance().activityForNextStep(this, getIntent().getStringExtra("current_step"));
            intent.putExtra("GRUPPE", gruppe);
            startActivity(intent);
        }
        else {
            // A previous doctor with a null praxis_id is handled like having no doctor, and goes
            // straight to a change with cleanup.
            if (previousDoctor != null && previousDoctor.praxis_id != null)
            {
                Log.d(TAG, "got previous doctor");
                // Picking the same doctor again only shows a notice; nothing is changed.
                if (previousDoctor.ID.equals(chosenDoctor.id)) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.doctor_aready_choosen)
                            .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                            })
                            .show();
                } else if (previousDoctor.praxis_id.equals(chosenDoctor.praxis_id) && !previousDoctor.praxis_id.equals("")) {
                    changeDoctor(false);
                } else {
                    // Moving to another practice needs confirmation; OK calls `changeDoctor(true)`
                    // and cancel does nothing.
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.settings_deleteMessages_chooseDoctor)
                            .setPositiveButton(R.string.ok, (dialogInterface, i) -> confirmDoctorChange(dialogInterface, i))
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
            }
            else
                changeDoctor(true);
        }
    }

    private void confirmDoctorChange(DialogInterface dialogInterface, int i) {

        changeDoctor(true);
    }

    /**
     * Shows the progress dialog before asking the account to change. `onAppMessage` later closes
     * the dialog and the screen when the account reports the outcome. With delete_all, local
     * messages and chats are cleaned and the cached therapy feed is dropped.
     */
    void changeDoctor(boolean delete_all) {
        dialog = ProgressDialog.show(this, "", AppHelper.getString("progress_dialog_save_doctor"));
        MyApplication.instance.getAccount().changeDoctor(chosenDoctor);
        if (delete_all) // doktor wurde gewechselt
        {
            ServiceLocator.getInstance().getService(MessageSource.class).clean();
            ServiceLocator.getInstance().getService(ChatSource.class).clean();
            MyApplication.instance.therapyfeed = null;

        }
    }

    @Override
    protected void onLayoutChange(int width, int height)
    {
        super.onLayoutChange(width, height);

        // Recomputes the Yoga layout for the new size and applies it to the views; the first
        // layout pass does the same.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
