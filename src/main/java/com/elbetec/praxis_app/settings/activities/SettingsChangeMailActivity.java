/*
 * Drives a two-step email change: the user enters a new address, then a confirmation code for it.
 * onCreate builds one Yoga tree that holds both forms and their buttons, all hidden. It then
 * subscribes to the account stream combined with the trigger subject, and every combined value
 * runs updateLayoutForAccount, which shows the address step or the code step depending on
 * emailSent. The send and confirm handlers validate their form, show a progress dialog and run an
 * RxJava chain on the io scheduler; results return on the main thread, set emailSent and push
 * trigger so the layout is redrawn. All subscriptions share one CompositeDisposable released in
 * onDestroy, and the class also acts as a ServiceListItem whose menu entry opens this screen.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.EmailValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.ui.GreenButton;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.network.ReachabilityMonitor;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.CaptionButton;
import app.form.layout.TextLabel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public class SettingsChangeMailActivity extends ToolbarActivity implements ServiceListItem {
    protected static final String TAG = "che:";
    /**
     * Collects the account subscription and every request started by a click, so onDestroy can
     * cancel them all with one dispose.
     */
    private CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Fires after every local change to emailSent or displayedEmail so the layout is rebuilt with
     * the latest account; combineLatest emits nothing until this has fired once.
     */
    private PublishSubject<Boolean> trigger = PublishSubject.create();
    /**
     * Null until the first account arrives and used only as a first-time flag in
     * updateLayoutForAccount; it is then set to account.email on every emission, so if that email
     * is null the initial setup runs again on the next one.
     */
    private String originalEmail = null;
    /**
     * True shows the code step, false the address step; seeded from pendingEmail once, then
     * changed only by the click and result handlers.
     */
    private boolean emailSent = false;
    /**
     * Address put into the step texts: the pending address or the account email at first, then the
     * address last submitted.
     */
    private String displayedEmail = null;
    /**
     * Holds the dialog of the latest click; each click replaces it, and the result handlers and
     * onDestroy dismiss whatever it holds.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle(AppHelper.getString("app_name"));

        // focusable node that takes the initial focus
        LayoutNode fixScrollView = new LayoutNode(this);
        root.appendChild(fixScrollView);
        fixScrollView.view.setFocusable(true);
        fixScrollView.view.setFocusableInTouchMode(true);
        fixScrollView.view.requestFocus();

        // Scroll container takes all remaining height through flex 1 and centres its child, with
        // 16dp side padding.
        ScrollView scrollView = new ScrollView(this);
        LayoutNode scrollLayouts = new LayoutNode(scrollView);
        root.appendChild(scrollLayouts);
        scrollLayouts.setFlex(1);
        scrollLayouts.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollLayouts.setAlignItems(YogaAlign.CENTER);
        scrollLayouts.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        scrollLayouts.setOverflow(YogaOverflow.SCROLL);

        // layout stack
        LayoutNode stack = new LayoutNode(this);
        scrollLayouts.appendChild(stack);
        stack.setAlignItems(YogaAlign.STRETCH);
        stack.setAlignSelf(YogaAlign.CENTER);
        // Full width up to 360dp; on wider screens alignSelf keeps the stack centred.
        stack.setWidthPercent(100);
        stack.setMaxWidth(DisplayUtils.dpToPxInt(360));
        stack.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(36));

        TextLabel emailTitleView = new TextLabel(this);
        stack.appendChild(emailTitleView);
        // Placeholder text only; updateLayoutForAccount replaces it on the first account emission.
        emailTitleView.setLabelText(AppHelper.getString("lzd_add_header"));
        emailTitleView.applyStyles("label.colored");
        emailTitleView.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(10));

        // Empty until updateLayoutForAccount fills it with a text naming displayedEmail.
        TextLabel emailTextView = new TextLabel(this);
        stack.appendChild(emailTextView);
        emailTextView.applyStyles("label.colored");
        emailTextView.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(10));

        // Single field "email" that must be non-empty and pass EmailValidator before
        // onSendEmailClick sends anything.
        Form emailForm = new Form();
        emailForm.controlset = "whitefields";
        emailForm
                .addField(new StringField(
                        "email",
                        ""
                )
                        .setCaption("")
                        .setPlaceholder(AppHelper.getString("new_email"))
                        .addValidator(new NotemptyValidator())
                        .addValidator(new EmailValidator())
                );

        LayoutNode emailFormYlayouts = emailForm.createYlayouts(this);
        emailFormYlayouts.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(1));
        // Every node that updateLayoutForAccount toggles starts hidden, so neither step shows
        // before an account arrives.
        emailFormYlayouts.setDisplay(YogaDisplay.NONE);
        stack.appendChild(emailFormYlayouts);

        // Single field "email_confirmation_code", checked here only for being non-empty before
        // onConfirmClick sends it.
        Form codeForm = new Form();
        codeForm.controlset = "whitefields";
        codeForm
                .addField(new StringField(
                        "email_confirmation_code",
                        ""
                )
                        .setCaption("")
                        .setPlaceholder(AppHelper.getString("email_confirmation_code"))
                        .addValidator(new NotemptyValidator())
                );

        LayoutNode emailConfirmYlayouts = codeForm.createYlayouts(this);
        emailConfirmYlayouts.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(1));
        emailConfirmYlayouts.setDisplay(YogaDisplay.NONE);
        stack.appendChild(emailConfirmYlayouts);

        GreenButton sendEmailButton = new GreenButton(this);
        sendEmailButton.setCaption(AppHelper.getString("change_email"));
        // The listener captures emailForm, the same instance updateLayoutForAccount prefills.
        sendEmailButton.setOnClickListener(v -> {
            onSendEmailClick(emailForm, v);
        });

        LayoutNode sendEmailYlayout = new LayoutNode(sendEmailButton);
        sendEmailYlayout.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(10));
        sendEmailYlayout.setDisplay(YogaDisplay.NONE);
        stack.appendChild(sendEmailYlayout);

        GreenButton confirmButton = new GreenButton(this);
        confirmButton.setCaption(AppHelper.getString("enter_confirm_email_code"));
        confirmButton.setOnClickListener(v -> {
            onConfirmClick(codeForm, v);
        });

        LayoutNode confirmButtonYlayout = new LayoutNode(confirmButton);
        confirmButtonYlayout.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(10));
        confirmButtonYlayout.setDisplay(YogaDisplay.NONE);
        stack.appendChild(confirmButtonYlayout);

        CaptionButton noCodeButton = new CaptionButton(this);
        noCodeButton.setCaption(AppHelper.getString("i_have_no_code"), false);
        noCodeButton.applyCaptionStyles("label.darkColored.centered");
        LayoutNode noCodeLayout = noCodeButton.getLayout();
        stack.appendChild(noCodeLayout);
        noCodeLayout.setAlignSelf(YogaAlign.CENTER);
        noCodeLayout.setWidthPercent(100);
        noCodeLayout.setMaxWidth(DisplayUtils.dpToPxInt(360));
        noCodeLayout.setHeight(DisplayUtils.dpToPxInt(40));
        noCodeLayout.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(15));
        // Shown only in the code step; its click returns to the address step without any request.
        noCodeLayout.setDisplay(YogaDisplay.NONE);
        noCodeButton.setOnClickListener(v -> {
            onNoCodeClick(v);
        });

        attachLayoutListeners();
        // end layout

        this.addContentView(root.view, new YogaLayout.LayoutParams(
                YogaLayout.LayoutParams.MATCH_PARENT,
                YogaLayout.LayoutParams.MATCH_PARENT
        ));

        // Stream of account values from AccountSource; each click queries the same source again.
        Observable<Account> accountObservable =
                ServiceLocator.getInstance().getService(AccountSource.class).getSubject();

        // Emits once both sources have emitted, then on every new account or trigger value, each
        // time combined through AccountFlagApplier.INSTANCE.
        Observable<Account> account$ = Observable.combineLatest(
                accountObservable,
                trigger,
                AccountFlagApplier.INSTANCE
        );

        // The callback touches views, so values are moved to the main thread first.
        Disposable consumer = account$
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(account -> {
                    updateLayoutForAccount(emailForm, emailFormYlayouts, sendEmailYlayout, emailConfirmYlayouts, confirmButtonYlayout, noCodeLayout, emailTitleView, emailTextView, sendEmailButton, account);
                });

        // Subscribed before trigger fires below; a PublishSubject hands values only to current
        // subscribers, so calling onNext before subscribe would leave combineLatest waiting.
        disposable.add(consumer);
        // trigger with true to indicate we need to update the layout in any case
        trigger.onNext(true);
    }

    /**
     * Hides all five toggled nodes, then shows either the code step or the address step, sets the
     * title, text and button caption for it, and finally re-runs the layout at the current size.
     */
    private void updateLayoutForAccount(Form emailForm, LayoutNode emailFormYlayouts, LayoutNode sendEmailYlayout, LayoutNode emailConfirmYlayouts, LayoutNode confirmButtonYlayout, LayoutNode noCodeLayout, TextLabel emailTitleView, TextLabel emailTextView, GreenButton sendEmailButton, Account account) {
        Log.d(TAG, "got account in SettingsChangeMailActivity, pending email: " + account.pendingEmail + " verified: " + account.isVerified);

        // Seeds local state from the first account only, so later emissions keep the values the
        // click handlers set. A non-empty pendingEmail gives emailSent true and shows that
        // address; a null or empty one gives false and shows account.email.
        if(originalEmail == null) {
            emailSent = account.pendingEmail != null && !account.pendingEmail.equals("");
            displayedEmail = account.pendingEmail;
            if (displayedEmail == null || displayedEmail.equals("")) displayedEmail = account.email;
            // An unverified account gets its pending address prefilled in the field, which may be
            // null or empty.
            if(!account.isVerified) {
                emailForm.setValue("email", account.pendingEmail);
            }
        }



        originalEmail = account.email;

        // Resetting every node first lets each branch switch on only its own nodes.
        emailFormYlayouts.setDisplay(YogaDisplay.NONE);
        sendEmailYlayout.setDisplay(YogaDisplay.NONE);
        emailConfirmYlayouts.setDisplay(YogaDisplay.NONE);
        confirmButtonYlayout.setDisplay(YogaDisplay.NONE);
        noCodeLayout.setDisplay(YogaDisplay.NONE);

        // Code step: the code field, the confirm button and the no-code link.
        if(emailSent) {
            // we have a pending mail entry, show confirmation code and button
            emailConfirmYlayouts.setDisplay(YogaDisplay.FLEX);
            confirmButtonYlayout.setDisplay(YogaDisplay.FLEX);
            noCodeLayout.setDisplay(YogaDisplay.FLEX);


            emailTitleView.setLabelText(AppHelper.getString("email_code_title").toUpperCase());
            emailTextView.setLabelText(
                    AppHelper.formatString("email_code_text", new String[]{
                            displayedEmail
                    })
            );

        }

        else {
            // first enter email
            emailFormYlayouts.setDisplay(YogaDisplay.FLEX);
            sendEmailYlayout.setDisplay(YogaDisplay.FLEX);

            // Verified and unverified accounts get different texts, and each branch sets its own
            // button caption key.
            if(account.isVerified) {
                emailTitleView.setLabelText(AppHelper.getString("email_addr_verified_title").toUpperCase());
                emailTextView.setLabelText(
                        AppHelper.formatString("email_addr_verified_text", new String[]{
                                displayedEmail
                        })
                );
                sendEmailButton.setCaption(AppHelper.getString("change_email"));

            }
            else {
                emailTitleView.setLabelText(AppHelper.getString("email_addr_title").toUpperCase());
                emailTextView.setLabelText(
                        AppHelper.formatString("email_addr_text", new String[]{
                                displayedEmail
                        })
                );
                sendEmailButton.setCaption(AppHelper.getString("change_verified_email"));

            }


        }

        // Both labels may hold new text, so they are marked dirty before refreshLayout
        // recalculates the tree.
        emailTitleView.dirty();
        emailTextView.dirty();
        refreshLayout();

    }

    /**
     * Nothing is sent while the form is invalid; the first error is shown with the key prefix
     * "changeEmail_".
     */
    private void onSendEmailClick(Form emailForm, View v) {
        Log.d(TAG, "click on send email button");
        emailForm.validate();
        if(!emailForm.isValid()) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(AppHelper.getString("error"));
            adb.setMessage(emailForm.getFirstErrorString("changeEmail_"));
            adb.setPositiveButton(AppHelper.getString("ok"), (dialog, n) -> {
                dialog.cancel();
            });
            adb.show();

            return;
        }

        // Dismissed by whichever of the two result handlers runs.
        progressDialog = ProgressDialogHelper.show(this, AppHelper.getString("progress_dialog_generic_message"));
        // The trimmed value is both sent and later shown as displayedEmail.
        String trimmedMail = emailForm.getValue("email").trim();
        Log.d(TAG, "got email to change: " + trimmedMail);

        // Waits for the first ready account, takes one reachability state and maps it together
        // with the account through ChangeMailAccountUpdater, then calls changeEmail. The emitted
        // message goes to showEmailChangeSuccess, and an error from any step goes to
        // showEmailChangeError. take(1) keeps later account emissions from sending the change
        // again.
        disposable.add(ServiceLocator.getInstance().getService(AccountSource.class).getSubject()
                .filter((account)-> {
                    return account.isReady;
                })
                .take(1)
                .subscribeOn(Schedulers.io())
                .flatMap(
                (account)-> {
                    Log.d(TAG, "got account");
                    return ServiceLocator.getInstance()
                            .getService(ReachabilityMonitor.class)
                            .getState()
                            .take(1)
                            .map(new ChangeMailAccountUpdater(account));
                })
                .flatMap((account) -> account.changeEmail(trimmedMail))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                (message) -> {
                    // hide progress, open confirmation dialog and trigger update
                    showEmailChangeSuccess(trimmedMail, message);
                },
                (e) -> {
                    // hide progress and open error dialog
                    showEmailChangeError(e);
                }));
    }

    /**
     * Asks AccountSource to reload and hands msg back unchanged, so it can sit in a map step of a
     * chain.
     */
    static String reloadAccount(String msg) {
        ServiceLocator.getInstance().getService(AccountSource.class).reload();
        return msg;
    }

    /**
     * message comes from changeEmail and is shown as is. The switch to the code step uses the
     * submitted address, not the account's pendingEmail.
     */
    private void showEmailChangeSuccess(String trimmedMail, String message) {
        Log.d(TAG, "in subscribe");
        if(progressDialog != null) ProgressDialogHelper.dismiss(progressDialog);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(message);
        adb.setPositiveButton(AppHelper.getString("ok"), (dialog, n) -> {
            dialog.cancel();
        });
        adb.show();

        // Switches to the code step locally without waiting for the account to change; because
        // originalEmail is already set, the next emission does not overwrite these two fields.
        displayedEmail = trimmedMail;
        emailSent = true;
        trigger.onNext(true);
    }

    /**
     * Same validation pattern as the send step, with the first error keyed under "changeEmail_".
     */
    private void onConfirmClick(Form confirmationForm, View v) {
        Log.d(TAG, "click on confirm button");
        confirmationForm.validate();
        if(!confirmationForm.isValid()) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(AppHelper.getString("error"));
            adb.setMessage(confirmationForm.getFirstErrorString("changeEmail_"));
            adb.setPositiveButton(AppHelper.getString("ok"), (dialog, n) -> {
                dialog.cancel();
            });
            adb.show();

            return;
        }

        progressDialog = ProgressDialogHelper.show(this, AppHelper.getString("progress_dialog_generic_message"));


        String trimmedCode = confirmationForm.getValue("email_confirmation_code").trim();
        Log.d(TAG, "got code to confirm");

        // Starts from getLastReadyAccount instead of filtering the subject, maps one reachability
        // state through ChangeMailResultApplier, and calls confirmEmail with the trimmed code.
        // MailAddressHandler.INSTANCE then turns the result into the dialog message.
        disposable.add(ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount()
                .subscribeOn(Schedulers.io())
                .flatMap(
                (account) -> {
                    return ServiceLocator.getInstance()
                            .getService(ReachabilityMonitor.class)
                            .getState()
                            .take(1)
                            .map(new ChangeMailResultApplier(account));
                })
                .flatMap((account) -> account.confirmEmail(trimmedCode))
                .map(MailAddressHandler.INSTANCE)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                (message) -> {
                    // hide progress, open confirmation dialog and trigger update
                    showConfirmSuccess(message);
                },
                (e) -> {
                    // hide progress and open error dialog
                    showConfirmError(e);
                }
        ));
    }

    /**
     * Pressing OK closes this screen; emailSent is reset first so the address step sits behind the
     * dialog.
     */
    private void showConfirmSuccess(String message) {
        Log.d(TAG, "in subscribe");
        if(progressDialog != null) ProgressDialogHelper.dismiss(progressDialog);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(message);
        adb.setPositiveButton(AppHelper.getString("ok"), (dialog, n) -> {
            closeOnOk(dialog, n);
        });
        adb.show();

        emailSent = false;
        trigger.onNext(true);
    }

    /**
     * Returns to the address step locally; no request is made and displayedEmail keeps its last
     * value.
     */
    private void onNoCodeClick(View v) {
        Log.d(TAG, "click on it");
        emailSent = false;
        trigger.onNext(true);
    }

    /**
     * Reuses the size handler with the root's current size, which Android reports as 0 by 0 before
     * the first layout pass.
     */
    private void refreshLayout() {
        this.onLayoutChange(root.view.getWidth(), root.view.getHeight());
    }

    /**
     * Cancels the dialog, then finishes the activity; only the confirm success dialog uses it.
     */
    private void closeOnOk(DialogInterface dialog, int n) {
        dialog.cancel();
        this.finish();
    }

    /**
     * Shows the exception's message as is; a failure from any step of the confirm chain lands
     * here.
     */
    private void showConfirmError(Throwable e) {
        if(progressDialog != null) ProgressDialogHelper.dismiss(progressDialog);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(AppHelper.getString("error"));
        adb.setMessage(e.getMessage());
        adb.setPositiveButton(AppHelper.getString("ok"), (dialog, n) -> {
            dialog.cancel();
        });
        adb.show();
    }

    /**
     * Same dialog for any failure of the send chain.
     */
    private void showEmailChangeError(Throwable e) {
        if(progressDialog != null) ProgressDialogHelper.dismiss(progressDialog);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(AppHelper.getString("error"));
        adb.setMessage(e.getMessage());
        adb.setPositiveButton(AppHelper.getString("ok"), (dialog, n) -> {
            dialog.cancel();
        });
        adb.show();
    }

    @Override
    protected void onDestroy() {
        // The disposed requests no longer close the progress dialog, so it is closed here.
        ProgressDialogHelper.dismiss(progressDialog);
        super.onDestroy();
        Log.d(TAG, "disposing...");
        // Disposing after super cancels the account subscription and any request still running, so
        // later trigger or account values no longer reach the views.
        disposable.dispose();
    }

    /**
     * Recomputes the whole Yoga tree at the new size and applies the result to the views.
     */
    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    /**
     * Same recalculation for the first measured size.
     */
    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    /**
     * The entry is offered to every user.
     */
    @Override
    public boolean isAllowed() {
        return true;
    }

    /**
     * Contributes one entry to the security section, naming this class.
     */
    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> list = new ArrayList<>();
        ListInfo item = new ListInfo();
        item.icon = "\ue0be";
        item.name = "change_email_menuitem";
        item.group = "section_security";
        item.classname = getClass().getName();
        list.add(item);
        return list;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo listInfo) {
        // Starts the screen from the fragment's activity with no extras; the screen takes its
        // state from the account stream.
        Intent intent = new Intent(fragment.getActivity(), SettingsChangeMailActivity.class);
        fragment.startActivity(intent);
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo listInfo) {
        // nothing to do
    }
}
