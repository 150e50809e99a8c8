/*
 * Shows a body figure on which the user marks joint locations, plus two spine checkboxes, and
 * returns the choice as a JSON set of strings. The incoming "values" extra is parsed into a set
 * that seeds both the figure field and the checkboxes. Tapping a hand or foot on the figure opens
 * a detail screen with request code 1, and onActivityResult puts the set that comes back into the
 * figure field. The save button merges the figure set with the checkbox states and finishes with
 * result code 2, echoing the caller's "field" extra.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.CaptionField;
import com.elbetec.praxis_app.form.field.CheckboxField;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.LayoutNode;

import java.lang.reflect.Type;
import java.util.HashSet;

public class HomoDotsActivity extends ToolbarActivity {

  /**
   * One form instance is shared by onCreate, onActivityResult and saveSelection, which all look up
   * fields by the names "locations", "HWS" and "LWS".
   */
  private Form frm = new Form();
  private final String TAG = "HomoDotsActivity";
  private ScrollView sv;
  @Override
  public void onActivityResult (final int requestCode, final int resultCode, final Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only results from the hand or foot screens, which HomoDotsView starts with request code 1,
    // are handled; resultCode is not checked, so any returned intent that carries "values" is
    // applied.
    if ((data == null)||(requestCode != 1)) {
      return;
    }
    if (data.hasExtra("values")) {
        Gson gson = new Gson();
        Type locationsSetType = new TypeToken<HashSet<String>>() {
        }.getType();

        HashSet<String> locationsset = gson.fromJson(data.getStringExtra("values"), locationsSetType);
        // Boxes are only switched on here; a spine id missing from the returned set leaves its box
        // as it was.
        if (locationsset.contains("HWS")) {
          frm.setValue("HWS","true");
        }
        if (locationsset.contains("LWS")) {
          frm.setValue("LWS","true");
        }
        HomoDotsField hwd = (HomoDotsField) frm.getField("locations");
        // The detail screen received the whole set and returns its whole field set, so this
        // replaces the figure's set rather than merging: sent {HWS, a}, toggled b there, returned
        // {HWS, a, b}.
        hwd.setValues(locationsset);
    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    YToolbarTextButton bt = new YToolbarTextButton(this);
    bt.setCaption(AppHelper.getString("save"));
    toolbar.addRightButton(bt);
    bt.setOnClickListener(this::saveSelection);

      this.sv = new ScrollView(this);
      LayoutNode svnode = new LayoutNode(this.sv);
      root.appendChild(svnode);
      svnode.setFlex(1f);
      svnode.setFlexDirection(YogaFlexDirection.COLUMN);
      svnode.setAlignItems(YogaAlign.STRETCH);
      svnode.setOverflow(YogaOverflow.SCROLL);

      // Field order fixes screen order: caption, figure, then the two spine checkboxes, which
      // start as "false".
      frm.addField(new CaptionField("lzd_rheuma_locations"))
              .addField(new HomoDotsField("locations"))
              .addField(new CheckboxField("HWS", "false").setCaption(AppHelper.getString("lzd_rheuma_cervicalspine")))
              .addField(new CheckboxField("LWS", "false").setCaption(AppHelper.getString("lzd_rheuma_lumbarspine")));
      // Parsed the same way as in onActivityResult; without the extra the figure stays empty and
      // both boxes stay unchecked.
      String locationsIn = this.getIntent().getStringExtra("values");
      if (locationsIn != null) {
        Gson gson = new Gson();
        Type locationsSetType = new TypeToken<HashSet<String>>() {
        }.getType();
        HashSet<String> locationsset = gson.fromJson(locationsIn, locationsSetType);
        if (locationsset.contains("HWS")) {
          frm.setValue("HWS","true");
        }
        if (locationsset.contains("LWS")) {
          frm.setValue("LWS","true");
        }
        HomoDotsField hwd = (HomoDotsField) frm.getField("locations");
        hwd.setValues(locationsset);
      }

      // The form's layouts go inside the scroll node, so a figure taller than the screen can be
      // scrolled.
      svnode.appendChild(frm.createYlayouts(this));

      attachLayoutListeners();


    // add rootnode/view to HomoDotsActivity
    YogaLayout.LayoutParams wrapContent = new YogaLayout.LayoutParams(
      YogaLayout.LayoutParams.MATCH_PARENT,
      YogaLayout.LayoutParams.MATCH_PARENT);

    this.addContentView(this.root.view, wrapContent);

  }


  @Override
  protected void onFirstLayoutPass(int w, int h) {
    super.onFirstLayoutPass(w, h);
      // recalculate layout for the given size
    this.root.calculateLayout(w, h);
    this.root.apply();
  }

  @Override
  protected void onLayoutChange(int w, int h) {
    super.onLayoutChange(w, h);

    // recalculate layout on size change
    this.root.calculateLayout(w, h);
    this.root.apply();
  }

  /**
   * Stays on screen if validation fails; otherwise builds the result from the figure's set and the
   * two checkbox states.
   */
  private void saveSelection(View v) {
    if (frm == null) {
      return;
    }
    frm.validate();

    if (!frm.isValid()) {
      return;
    }
      HashSet<String> set = new HashSet<>();
      HomoDotsField hwd = (HomoDotsField) frm.getField("locations");
      Intent intent = new Intent();
      intent.putExtra("field",this.getIntent().getStringExtra("field"));
      // Copied into a new set, so adding or removing spine ids does not change the figure field's
      // own set.
      set.addAll(hwd.values);
      // Checkbox values are the strings "true" or "false"; an unchecked box removes its id even if
      // it came in, so {HWS, a} with HWS unchecked saves {a}.
      if (frm.getValue("HWS").equals("true")) {
        set.add("HWS");
      }
      else {
        set.remove("HWS");
      }
    if (frm.getValue("LWS").equals("true")) {
      set.add("LWS");
    }
    else {
      set.remove("LWS");
    }
      Gson gson = new Gson();
      intent.putExtra("values", gson.toJson(set));

      // Result code 2 with "values" as a JSON array and the launching intent's "field" extra
      // passed back unchanged.
      setResult(2,intent);
      finish();
  }

}
