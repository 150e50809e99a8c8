/*
 * Shows a boolean form field as a row with a caption and a check icon; tapping the row flips the
 * field's value between the strings "true" and "false" and restyles the icon. setField sets the
 * icon from the current value. When the caption equals the "agb_accept_text" resource, setField
 * renders it with clickable links, and their "local:" targets open TextViewActivity. The field's
 * value string is the shared state: toggleValue writes it and setField reads it.
 */
package com.elbetec.praxis_app.form.control;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.utils.StringHelper;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

public class CheckboxControl extends Control {
  private TextLabel captionLbl;
  private TextLabel iconLbl;

  public CheckboxControl(Context context) {
    super(context);
  }

  @Override
  protected void createUI() {
    super.createUI();

    LayoutNode layout = this.getLayout();
    layout.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
    layout.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));
    layout.setFlexDirection(YogaFlexDirection.ROW);
    layout.setAlignItems(YogaAlign.CENTER);

    this.captionLbl = new TextLabel(this.getContext());
    this.captionLbl.applyStyles("label.black");
    this.getLayout().appendChild(this.captionLbl);
    this.captionLbl.setFlex(1F);
    this.captionLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));

    this.iconLbl = new TextLabel(this.getContext());
    this.iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
    this.iconLbl.setLabelText("");
    this.getLayout().appendChild(this.iconLbl);
    this.iconLbl.setWidth(DisplayUtils.dpToPxInt(32));
    // The negative 4 dp right margin pulls the 32 dp icon slightly into the row's right padding.
    this.iconLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(-4));

    this.setOnClickListener(view-> this.toggleValue(view));
  }

  private void toggleValue(View view) {
    final Field field = CheckboxControl.this.field;
    // With no field bound, taps do nothing.
    if (field != null) {

      // Any value other than the exact string "true" counts as unchecked and becomes "true".
      // Calling equals on a null value throws.
      if (field.value.equals("true")) {
        CheckboxControl.this.field.value = "false";
        CheckboxControl.this.iconLbl.setLabelText("");
        CheckboxControl.this.iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
      } else {
        CheckboxControl.this.field.value = "true";
        CheckboxControl.this.iconLbl.setLabelText("");
        CheckboxControl.this.iconLbl.applyStyles("label.iconMaterial.bigIcon.darkColored");

      }
    }

  }

  @Override
  public void setField(final Field field) {
    super.setField(field);

    // Only the exact string "false" selects the light-gray unchecked style here; any other value
    // gets the dark checked style.
    if (this.field.value.equals("false")) {
      this.iconLbl.setLabelText("");
      this.iconLbl.applyStyles("label.iconMaterial.bigIcon.lightGray");
    } else {
      this.iconLbl.setLabelText("");
      this.iconLbl.applyStyles("label.iconMaterial.bigIcon.darkColored");

    }

    String linkText = AppHelper.getString("agb_accept_text");
    // The caption is compared with the resource text itself, so only a field whose caption is
    // exactly that text gets link handling.
    if (field.getCaption().equals(linkText)) {
      final Spanned text = StringHelper.detectLinks(linkText);

      this.captionLbl.setLabelText(text);

      // linkifyHtml attaches the library's movement method to the caption's TextView, so link taps
      // reach handleLocalLink.
      BetterLinkMovementMethod.linkifyHtml(captionLbl.getTextView()).setOnLinkClickListener((view, url) -> this.handleLocalLink(view, url));

    } else {
      this.captionLbl.setLabelText(field.getCaption());

    }
  }

  // opens "local:" links in the in-app text view
  private boolean handleLocalLink(TextView view, String url) {
    // Returning true marks the click as handled; returning false leaves other URLs to the link
    // library's default handling. Example: "local:terms" starts TextViewActivity with view_url
    // "terms". replace strips every "local:" occurrence, not only the prefix.
    if (url.startsWith("local:")) {
      url = url.replace("local:", "");

      Intent intent = new Intent(getContext(), TextViewActivity.class);
      intent.putExtra("view_url", url);
      getContext().startActivity(intent);
      return true;
    }
    return false;
  }
}
