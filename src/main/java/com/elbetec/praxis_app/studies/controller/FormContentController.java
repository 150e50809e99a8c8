/*
 * Shows one field group page of a stored study form for editing and writes the edits back.
 * onCreate reads kid_id, template_id and group from the intent, looks the form up in the studies
 * loaded through StudiesService, builds a Form2 from its XML template, fills it with the stored
 * content, renders the "main" fieldset and moves the pager to the requested group. The save button
 * calls saveForm, which validates only the selected group, stores and uploads the values, then
 * either warns about missing fields or closes the activity. frm and selectedGroup are set in
 * onCreate and read by saveForm later.
 */
package com.elbetec.praxis_app.studies.controller;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.studies.model.Form;
import com.elbetec.praxis_app.studies.model.Study;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.ui.formrenderer.PALayoutRenderer;
import com.elbetec.praxis_app.ui.formrenderer.form.PagedView;

import app.form.FieldGroup;
import app.form.Fieldset;
import app.form.Form2;
import app.form.layout.LayoutNode;
import app.form.util.CollectionUtils;
import app.form.util.MapUtils;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.json.JsonValue;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

public class FormContentController extends ToolbarActivity {


    /**
     * Built in onCreate from the form's XML template and given a PALayoutRenderer there; saveForm
     * reads its values and uses its renderer for error marking.
     */
    private Form2 frm;
    /**
     * Name of the field group from the intent's "group" extra; it decides which page is shown
     * first and which group saveForm validates.
     */
    private String selectedGroup;

    /**
     * Values are stored and uploaded before the validity check, so an incomplete group is still
     * saved; validity only decides between showing a warning and closing. Only selectedGroup is
     * validated, not the whole fieldset.
     */
    private void saveForm(long kidId, long associationID, Form myForm, View view) {

        // Clears earlier markings so only the outcome of this validation is shown.
        frm.renderer.clearErrors();

        Fieldset fs = frm.findFieldset("main");
        FieldGroup group = fs.findGroup(selectedGroup);
        group.validate();

        JsonValue values = new JsonValue(frm.getValues());

        Log.d("ToolbarActivity", "ss: got values: " + values.toString());

        // Studies are reloaded from file and the form's content is replaced inside this list, so
        // saveStudies writes back the whole list with only this form changed.
        List<Study> studies = ServiceLocator.getInstance().getService(StudiesService.class).loadStudiesFromFile();
        Study updatedStudy = CollectionUtils.findFirst(studies, st -> st.kidId == kidId);

        List<Study> toSave = studies;

        if(updatedStudy != null) {
            // The form is matched by template_id, the same key loadForm used; if the study or the
            // form is missing, nothing is saved or uploaded, but the validity check below still
            // runs.
            Form foundForm = CollectionUtils.findFirst(updatedStudy.formulars, f -> f.template_id == associationID);

            if(foundForm != null) {

                foundForm.content = values;

                ServiceLocator.getInstance().getService(StudiesService.class).saveStudies(toSave);

                // The upload runs on the io scheduler and its result is only logged; the
                // disposable is kept in the inherited disposables collection.
                Disposable d = ServiceLocator.getInstance().getService(StudiesService.class).uploadFormData(values, foundForm.id,
                        associationID,
                        kidId, false, myForm.encrypted, null).subscribeOn(Schedulers.io()).subscribe(result -> {
                    Log.d("ToolbarActivity", "ss: got upload form result: " + result.message + " " + result.status);
                    Object objFormId = result.get("formId");

                    // Only a Long formId is logged; other types or a missing key are ignored.
                    if(objFormId instanceof Long) {
                        Log.d("ToolbarActivity", "ss: got new form id! " + objFormId);
                    }

                });

                disposables.add(d);
            }


        }

        // The activity stays open with the errors marked, so the user can complete the group and
        // save again.
        if(!group.isValid()) {
            frm.renderer.markErrors(false);

            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(AppHelper.getString("saved_is_incomplete"));
            builder.setPositiveButton(R.string.ok, null);

            builder.show();

        } else {
            Log.d("ToolbarActivity", "fieldset is valid, saving data and closing this activity");
            finish();
        }
    }

    /**
     * Returns the form whose template_id equals associationID from the first study with the given
     * kidId, or null if either lookup finds nothing.
     */
    private Form loadForm(long kidId , long associationID) {

        StudiesService studiesService = ServiceLocator.getInstance().getService(StudiesService.class);

        List<Study> studies = studiesService.loadStudiesFromFile();
        Study study = CollectionUtils.findFirst(studies, st -> st.kidId == kidId);

        if(study != null) {
            Form myForm = CollectionUtils.findFirst(study.formulars, form -> form.template_id == associationID);

            return myForm;
        }

        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle(getIntent().getStringExtra("title"));
        toolbar.setSubtitle("---");

        selectedGroup = getIntent().getStringExtra("group");
        // Missing extras default to -1, which matches only a study or form stored with that id;
        // otherwise loadForm returns null and the activity finishes.
        long kidId = getIntent().getLongExtra("kid_id", -1);
        long templateId = getIntent().getLongExtra("template_id", -1);

        Form form = loadForm(kidId, templateId);

        if(form == null) {
            finish();

            return;
        }

        toolbar.setTitle(form.title);

        // Values are set before rendering, so the fields start with the stored content; each value
        // is cast to String, and a non-String value throws ClassCastException.
        frm = new Form2(form.xml_template);

        // stored values are handed to the form as strings
        Map<String, String> legacyStringMap = MapUtils.mapValues(form.content.toMap(), v -> (String) v);
        frm.setValues(legacyStringMap);

        // save button
        YToolbarTextButton button = new YToolbarTextButton(this);
        button.setCaption(AppHelper.getString("save"));
        button.setOnClickListener(view -> {
            saveForm(kidId, templateId, form, view);
        });

        // A sent form gets no save button, so its content can be viewed here but not saved.
        if(!form.sent) toolbar.addRightButton(button);


        Fieldset fs = frm.findFieldset("main");

        frm.renderer = new PALayoutRenderer();

        // Only the "main" fieldset is rendered; saveForm looks up the same fieldset name.
        List<LayoutNode> childrenList = frm.renderer.renderFieldset(fs, this);

        // find paged view and add listener for page changes
        for(LayoutNode node : childrenList) {

            if(node instanceof PagedView) {
                PagedView pagedView = (PagedView) node;

                pagedView.getViewPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i1) {

                    }

                    @Override
                    public void onPageSelected(int i) {

                        // The page index is used directly as the index into fs.groups, so the
                        // pager's pages must be in the same order as the fieldset's groups.
                        FieldGroup group = fs.groups.get(i);

                        Log.d("ss:", "page selected: " + i + " got group: " + group.title);

                        toolbar.setSubtitle(group.title);
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }
                });

            }
        }

        root.appendChild(childrenList);


        // if a specific group is selected, show that page
        for(LayoutNode node : childrenList) {

            if (node instanceof PagedView) {
                PagedView pagedView = (PagedView) node;
                int index = 0;

                // index counts groups until a name matches; for example, with groups a, b, c and
                // selectedGroup "c", the pager opens at item 2 and the subtitle shows c's title.
                // With no match, the page and the "---" subtitle are left as they are.
                for (FieldGroup fg : fs.groups) {

                    if (fg.name.equals(selectedGroup)) {
                        toolbar.setSubtitle(fg.title);
                        pagedView.getViewPager().setCurrentItem(index);

                        break;
                    }

                    index++;
                }
            }
        }

        attachLayoutListeners();

        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

    }

    /**
     * Both layout callbacks compute the root layout for the given width and height and then apply
     * it.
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
}
