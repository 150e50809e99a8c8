/*
 * Shows one foot as a tappable drawing and returns the marked locations. The "mirrored" extra
 * selects the left-foot caption and a mirrored drawing; without it the right foot is shown. The
 * "values" JSON set seeds the foot field, and the save button returns that field's set as JSON
 * under "values" with result code 2. Because the field keeps the full incoming set, the result
 * holds every id the caller sent plus the toggles made here.
 */
package com.elbetec.praxis_app.lzd.rheuma.locationspicker;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.LayoutNode;

import java.lang.reflect.Type;
import java.util.HashSet;

public class RheumaFootActivity extends ToolbarActivity {

  /**
   * One form; the foot field is looked up by the name "locations" in both onCreate and
   * saveFootValues.
   */
  private Form frm = new Form();

  /**
   * Stays on screen when validation fails; otherwise finishes with the foot field's set.
   */
  private void saveFootValues(View v) {
    if (frm == null) {
      return;
    }
    frm.validate();

    if (!frm.isValid()) {
      return;
    }
    RheumaFootField value = (RheumaFootField) frm.getField("locations");
    Intent intent = new Intent();
    Gson gson = new Gson();
    // Serialized straight from the field's set, which the foot view changes in place on each tap.
    String values = gson.toJson(value.values);
    intent.putExtra("values", values);
    Log.d("HOMODOTS", "values back in foot: " + values);
    // Result code 2; HomoDotsActivity checks only the request code and the "values" extra.
    setResult(2, intent);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    YToolbarTextButton bt = new YToolbarTextButton(this);
    bt.setCaption(AppHelper.getString("save"));
    toolbar.addRightButton(bt);
    bt.setOnClickListener(this::saveFootValues);

    ScrollView sv = new ScrollView(this);
    LayoutNode svnode = new LayoutNode(sv);
    root.appendChild(svnode);
    svnode.setFlex(1f);
    svnode.setFlexDirection(YogaFlexDirection.COLUMN);
    svnode.setAlignItems(YogaAlign.STRETCH);
    svnode.setOverflow(YogaOverflow.SCROLL);

    // A missing extra gives false, so the right foot is shown.
    boolean mirrored = this.getIntent().getBooleanExtra("mirrored", false);

    String title = (mirrored ? "lzd_rheuma_locations_lf" : "lzd_rheuma_locations_rf");

    frm.addField(new CaptionField(title))
        .addField(new RheumaFootField("locations", mirrored));


   String locationsIn = this.getIntent().getStringExtra("values");
   if (locationsIn != null) {
     Gson gson = new Gson();
     Type locationsSetType = new TypeToken<HashSet<String>>() {
     }.getType();
     // Without a "values" extra the field keeps its own empty set.
     HashSet<String> locationsset = gson.fromJson(locationsIn, locationsSetType);
     Log.d("HOMODOTS","values in foot: "+locationsset.toString());

       RheumaFootField sf = (RheumaFootField) frm.getField("locations");
       // setValues stores this set itself and passes it on to the control if one exists yet.
       sf.setValues(locationsset);
    }

    svnode.appendChild(frm.createYlayouts(this));

    attachLayoutListeners();


    // add rootnode/view to the activity
    YogaLayout.LayoutParams wrapContent = new YogaLayout.LayoutParams(
      YogaLayout.LayoutParams.MATCH_PARENT,
      YogaLayout.LayoutParams.MATCH_PARENT);

    this.addContentView(this.root.view, wrapContent);

  }


  /**
   * Both layout hooks lay out the Yoga tree for the reported size and apply it, so the drawing's
   * width, and with it its scale, follows the screen.
   */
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
}
