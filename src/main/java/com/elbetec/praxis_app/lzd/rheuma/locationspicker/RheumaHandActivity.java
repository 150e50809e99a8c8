/*
 * Shows one hand as a tappable drawing and returns the marked locations. The "mirrored" extra
 * selects the left-hand caption and passes the flag to the hand field; without it the right hand
 * is shown. The "values" JSON set seeds the hand field, and the save button returns the field's
 * values as JSON under "values" with result code 2, which HomoDotsActivity applies to its figure.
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

public class RheumaHandActivity extends ToolbarActivity {
  /**
   * One form; the hand field is looked up by the name "locations" in both onCreate and
   * saveHandValues.
   */
  private Form frm = new Form();

  /**
   * Stays on screen when validation fails; otherwise finishes with the hand field's values.
   */
  private void saveHandValues(View v) {
    if (frm == null) {
      return;
    }
    frm.validate();

    if (!frm.isValid()) {
      return;
    }
    RheumaHandField val = (RheumaHandField) frm.getField("locations");
    Intent intent = new Intent();
    Gson gson = new Gson();
    // The whole set the field holds is sent back, and the caller uses it in place of its own set.
    String values = gson.toJson(val.values);
    intent.putExtra("values", values);
    Log.d("HOMODOTS", "values back in hand: " + values);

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
    bt.setOnClickListener(this::saveHandValues);

    ScrollView sv = new ScrollView(this);
    LayoutNode svnode = new LayoutNode(sv);
    root.appendChild(svnode);
    svnode.setFlex(1f);
    svnode.setFlexDirection(YogaFlexDirection.COLUMN);
    svnode.setAlignItems(YogaAlign.STRETCH);
    svnode.setOverflow(YogaOverflow.SCROLL);

    // A missing extra gives false, so the right hand is shown.
    boolean mirrored = this.getIntent().getBooleanExtra("mirrored", false);

    String title = (mirrored ? "lzd_rheuma_locations_lh" : "lzd_rheuma_locations_rh");

    frm.addField(new CaptionField(title))
        .addField(new RheumaHandField("locations", mirrored));

   String locationsIn = this.getIntent().getStringExtra("values");
    if (locationsIn != null) {
      Gson gson = new Gson();
      Type locationsSetType = new TypeToken<HashSet<String>>() {
      }.getType();
      // Without a "values" extra the field is left as created.
      HashSet<String> locationsset = gson.fromJson(locationsIn, locationsSetType);
      Log.d("HOMODOTS","values in hand: "+locationsset.toString());

      RheumaHandField sf = (RheumaHandField) frm.getField("locations");
      sf.setValues(locationsset);
    }

    // The form's layouts go inside the scroll node after the values are in place.
    svnode.appendChild(frm.createYlayouts(this));

    attachLayoutListeners();


    // add rootnode/view to the activity
    YogaLayout.LayoutParams wrapContent = new YogaLayout.LayoutParams(
      YogaLayout.LayoutParams.MATCH_PARENT,
      YogaLayout.LayoutParams.MATCH_PARENT);

    this.addContentView(this.root.view, wrapContent);

  }

  /**
   * Both layout hooks lay out the Yoga tree for the reported size and apply it, so the hand
   * drawing is sized to the screen.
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
