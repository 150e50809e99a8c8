/*
 * Shows one study form as a list of field group rows with validation markings and a send button.
 * onCreate looks the form up by kid_id and template_id, renders it, opens FormContentController on
 * a row click and wires the send button to a chain that validates, may ask for confirmation,
 * reloads and uploads the stored form on the io scheduler and handles the result on the main
 * thread. onResume loads the stored content, so edits made in FormContentController are shown and
 * validated again. A successful upload marks the form as sent and hides the button, also when it
 * is opened again.
 */
package com.elbetec.praxis_app.studies.controller;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.studies.model.Form;
import com.elbetec.praxis_app.studies.model.Study;
import com.elbetec.praxis_app.ui.DialogHelper;
import com.elbetec.praxis_app.ui.GreenButtonNew;
import com.elbetec.praxis_app.ui.ScrollViewWithPanel;
import com.elbetec.praxis_app.ui.formrenderer.FormOverviewLayoutRenderer;
import com.elbetec.praxis_app.ui.formrenderer.form.FormGroupRow;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.file.FileUtils;

import app.form.Form2;
import app.form.layout.CircleIconButton;
import app.form.layout.DisplayUtils;
import app.form.layout.TouchButton;
import app.form.util.CollectionUtils;
import app.form.util.MapUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

public class FormOverviewController extends ToolbarActivity {


    /**
     * Built in onCreate and filled with values in onResume; its renderer is the
     * FormOverviewLayoutRenderer assigned in onCreate, which other methods cast back to reach
     * markAsErrors.
     */
    private Form2 frm;
    /**
     * Its busy state is cleared when validation fails, when the dialog is not confirmed and when
     * an upload result arrives.
     */
    GreenButtonNew sendButton;
    /**
     * Kept as a field while the confirmation dialog is in use; confirmSend creates a new one for
     * each confirmation it shows.
     */
    private DialogHelper dialogHelper;

    /**
     * Used as a filter: only OK lets the click go on to the upload; any other click type clears
     * the button's busy state and is dropped.
     */
    private boolean onDialogResult(DialogHelper.ClickType clickType) {

        if(clickType == DialogHelper.ClickType.OK) return true;

        Log.d("ToolbarActivity", "ss:got dialog event: " + clickType);
        sendButton.setBusy(false);

        return false;
    }

    /**
     * Runs on the main thread after the upload. On SUCCESS the stored form is reloaded, marked
     * sent and saved back, so FormContentController adds no save button and this screen hides the
     * send button next time; any other status shows an error dialog and leaves the button visible.
     */
    private void onUploadResult(long kidId, long templateId, Result result) {

        Log.d("ToolbarActivity", "ss: got upload form result: " + result.message + " " + result.status);

        sendButton.setBusy(false);

        if(result.status == de.elbetec.libs.common.Result.ResultStatus.SUCCESS) {
            sendButton.hide();

            StudiesService ss = ServiceLocator.getInstance().getService(StudiesService.class);

            List<Study> studies = ServiceLocator.getInstance().getService(StudiesService.class).loadStudiesFromFile();

            Study updatedStudy = CollectionUtils.findFirst(studies, st -> st.kidId == kidId);

            // If the study or form is no longer in the file, the button is still hidden but
            // nothing is marked as sent.
            if(updatedStudy != null) {

                Form foundForm = CollectionUtils.findFirst(updatedStudy.formulars, f -> f.template_id == templateId);

                if(foundForm != null) {

                    foundForm.sent = true;

                    ss.saveStudies(studies);
                }

            }

        } else {

            // display error alert

            AlertDialog.Builder builder = new AlertDialog.Builder(sendButton.view.getContext());
            builder.setMessage(AppHelper.getString("study_form_upload_error"));
            builder.setPositiveButton(AppHelper.getString("ok"), null);

            builder.show();
        }
    }


    /**
     * The asset name is passed without the .html suffix that onCreate checked for; for template 7,
     * view_url is "study_form_7_info".
     */
    private void openInfoPage(String assetName, View anchor) {

        Log.d("ToolbarActivity", "ss: info clicked");

        Intent intent = new Intent(this, TextViewActivity.class);

        intent.putExtra("view_url", assetName);

        startActivity(intent);

    }

    /**
     * Passes the row's group name with the same kid and template ids, so FormContentController
     * opens that group's page of the same form.
     */
    private void openFormGroup(long kidId, long templateId, FormGroupRow formGroup) {

        Log.d("ss:", "clicked group: " + formGroup.group.name);

        Intent intent = new Intent(this, FormContentController.class);
        intent.putExtra("group", formGroup.group.name);
        intent.putExtra("kid_id", kidId);
        intent.putExtra("template_id", templateId);

        startActivity(intent);

    }

    /**
     * For an invalid form it returns Observable.empty(), so the flatMap emits nothing and the
     * click ends here after the busy state is cleared and a dialog is shown; a valid form passes
     * the button on unchanged. Unlike FormContentController, it validates the whole form, not one
     * group.
     */
    private ObservableSource<TouchButton> validateForm(TouchButton target) {

        // validate form
        // if form is invalid, return empty
        // else return observable with event data (target)

        frm.renderer.clearErrors();
        frm.validate();

        // markAsErrors is set to true only here, when a send attempt fails validation; onCreate
        // and onResume reset it to false before their own markErrors call.
        if(!frm.isValid()) {
            ((FormOverviewLayoutRenderer) frm.renderer).markAsErrors = true;

            frm.renderer.markErrors();

            target.setBusy(false);

            // show dialog if form is invalid

            AlertDialog.Builder builder = new AlertDialog.Builder(target.getContext());
            builder.setMessage(AppHelper.getString("error_is_incomplete"));
            builder.setPositiveButton(AppHelper.getString("ok"), null);

            builder.show();


            return Observable.empty();
        }

        return Observable.just(target);
    }

    /**
     * Caption keys come from the template id: for templateId 7 the text is
     * "study_form_7_confirmation" and the header is "study_form_7_confirmation_header". The
     * returned source emits only OK, either at once or for each confirming dialog click.
     */
    private ObservableSource<DialogHelper.ClickType> confirmSend(long templateId, TouchButton target) {

	    // confirm send dialog

        final String captionCfg = "study_form_" + templateId + "_confirmation";

        // without a configured confirmation text the upload is confirmed right away
        if(!AppHelper.hasResource(captionCfg)) {


            return Observable.just(target).map(x -> DialogHelper.ClickType.OK);
        }

        dialogHelper = new DialogHelper(target.getContext(), AppHelper.getString(captionCfg + "_header"),
                AppHelper.getString(captionCfg),
                AppHelper.getString("send"),
                AppHelper.getString("cancel"));

        return dialogHelper.getObservable().filter(clickType -> onDialogResult(clickType));


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollViewWithPanel scroll = new ScrollViewWithPanel(this);
        root.appendChild(scroll);
        scroll.panel.setPadding(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(40));

        // Missing extras default to -1; if no study or form matches, the activity finishes before
        // any view is built.
        long kidId = getIntent().getLongExtra("kid_id", -1);
        long templateId = getIntent().getLongExtra("template_id", -1);

        StudiesService ss = ServiceLocator.getInstance().getService(StudiesService.class);

        List<Study> studies = ss.loadStudiesFromFile();


        Study s = CollectionUtils.findFirst(studies, st -> st.kidId == kidId);

        if (s == null) {
            this.finish();

            return;
        }

        Form myForm = CollectionUtils.findFirst(s.formulars, f -> f.template_id == templateId);

        if(myForm == null) {
            this.finish();

            return;
        }

        toolbar.setTitle(myForm.title);

        frm = new Form2(myForm.xml_template);

        FormOverviewLayoutRenderer renderer = new FormOverviewLayoutRenderer();
        renderer.setRootView(root);
        frm.renderer = renderer;

        scroll.panel.appendChild(renderer.renderForm(frm, this));

        // Each row click opens that group's editor; the subscription is kept in the inherited
        // disposables collection.
        Disposable fgDisposable =  renderer.rowClick().doOnNext(
                frg -> { openFormGroup(kidId, templateId, frg);}
        ).subscribe();

        disposables.add(fgDisposable);

        sendButton = new GreenButtonNew(this, "button.green");
        sendButton.setCaption(AppHelper.getString("send"));
        sendButton.setAlignSelf(YogaAlign.CENTER);
        sendButton.setWidthPercent(100);
        sendButton.setMaxWidth(DisplayUtils.dpToPxInt(360));
        sendButton.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(15));

        scroll.panel.appendChild(sendButton);

        // A form already marked sent shows no send button; onUploadResult hides it after a
        // successful upload in the same session.
        if(myForm.sent) {

            sendButton.hide();
        }


        // send form listener

        Disposable sendDisposable = sendButton.onClickWithBusyCheck().flatMap(this::validateForm)
                                     .flatMap(tb -> confirmSend(templateId, tb))
                                     // upload form if user confirmed upload
                                     .observeOn(Schedulers.io())
                                     .flatMap(clickType -> {
                                         Log.d("ToolbarActivity", "ss: clicked " + clickType);

                                         // The form is reloaded from file inside the io step
                                         // instead of reusing myForm, so the content saved by
                                         // FormContentController after onCreate is the one
                                         // uploaded; the WAIT result carries it to the next step
                                         // under "form".
                                         Result result = new Result("", Result.ResultStatus.WAIT);
                                         StudiesService studiesService = ServiceLocator.getInstance().getService(StudiesService.class);
                                         List<Study> savedStudies = studiesService.loadStudiesFromFile();
                                         Study savedStudy = CollectionUtils.findFirst(savedStudies, study -> study.kidId == kidId);

                                         // Without the study, nothing is emitted and no upload
                                         // happens for this click.
                                         if (savedStudy == null) return Observable.empty();

                                         Form savedForm = CollectionUtils.findFirst(savedStudy.formulars, f -> f.template_id == templateId);

                                         result.put("form", savedForm);

                                         return Observable.just(result);
                                     })
                                     .flatMap(r -> {

                                         // The carrier result is handed to uploadFormData as its
                                         // last argument, with true where FormContentController
                                         // passes false; the upload result is then delivered to
                                         // onUploadResult on the main thread.
                                         Form form = r.getAs("form");

                                         return ServiceLocator.getInstance().getService(StudiesService.class)
                                                 .uploadFormData(form.content, form.id, templateId, kidId, true, form.encrypted, r);
                                        })
                                     .observeOn(AndroidSchedulers.mainThread())
                                     .subscribe(r -> {
                                         onUploadResult(kidId, templateId, r);
                                     });

        disposables.add(sendDisposable);

        // info button, shown only if the info asset exists

        final String infoAssetName = "study_form_" + templateId + "_info";

        CircleIconButton infoButton = new CircleIconButton(this);
        infoButton.applyCaptionStyles(".whiteColored");
        infoButton.setCaption("\ue88f");
        infoButton.setOnClickListener(view -> openInfoPage(infoAssetName, view));

        // For template 7 the asset is looked up as "study_form_7_info.html"; without it, the
        // button is created but never added to the toolbar.
        if(FileUtils.assetExists(this, infoAssetName + ".html")) {
            Log.d("ToolbarActivity", "ss: got info asset, displaying button");

            toolbar.addRightButton(infoButton.getLayout());
        }

        ((FormOverviewLayoutRenderer)frm.renderer).markAsErrors = false;
        // Validation runs once when the screen is built, with markAsErrors false, and its errors
        // are marked through the renderer.
        frm.renderer.clearErrors();
        frm.validate();
        frm.renderer.markErrors();

        attachLayoutListeners();

        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Computes the root layout for the first measured size and applies it, as onLayoutChange does
     * for later sizes.
     */
    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);

        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);

        root.calculateLayout(w, h);
        root.apply();
    }

    /**
     * onCreate builds the form without values; the stored content is first set here, and it is set
     * again after returning from FormContentController so saved edits appear and are validated
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        long kidId = getIntent().getLongExtra("kid_id", -1);
        long templateId = getIntent().getLongExtra("template_id", -1);


        StudiesService ss = ServiceLocator.getInstance().getService(StudiesService.class);

        List<Study> studies = ss.loadStudiesFromFile();

        Study updatedStudy = CollectionUtils.findFirst(studies, st -> st.kidId == kidId);

        if(updatedStudy != null) {
            Form foundForm = CollectionUtils.findFirst(updatedStudy.formulars, f -> f.template_id == templateId);

            if(foundForm != null) {

                // As in FormContentController, each stored value is cast to String, and a
                // non-String value throws ClassCastException.
                Map<String, String> legacyStringMap = MapUtils.mapValues(foundForm.content.toMap(), v -> (String) v);

                frm.setValues(legacyStringMap);

                ((FormOverviewLayoutRenderer)frm.renderer).markAsErrors = false;
                frm.renderer.clearErrors();
                frm.validate();
                frm.renderer.markErrors();

            }

        }


    }
}
