/*
 * A more/less toggle: a caption followed by an icon that turns half a circle to flip. rotateUp and
 * rotateDown set a target angle of -179.9 or 0 degrees on one shared 300 ms animation, start it on
 * the icon and swap the caption to the localized "less" or "more" text. setUp and setDown jump to
 * the same end states without animating. While a click listener is registered, pressing dims both
 * labels.
 */
package com.elbetec.praxis_app.home.views;

import android.content.Context;
import android.view.animation.Transformation;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.PressableView;
import app.form.layout.TextLabel;

public class DoctorOpenerButton extends PressableView {

    private TextLabel         iconLbl;
    private TextLabel         captionLbl;
    /**
     * One reusable instance; each rotate call only changes its target angle, and its start angle
     * is read from the icon whenever it is reset.
     */
    private DoctorOpenerButton.Animation animation = new DoctorOpenerButton.Animation();

    public DoctorOpenerButton(Context context) {
        super(context);

        animation.setDuration(300);

        captionLbl = new TextLabel(getContext());
        captionLbl.applyStyles("label.IBLabel.rightAligned");
        captionLbl.setMinWidth(DisplayUtils.dpToPxInt(60));
        captionLbl.getTextView().setMaxLines(1);
        this.setCaption(AppHelper.getString("more"));

        iconLbl = new TextLabel(getContext());
        iconLbl.applyStyles("label.icon.IBIcon");
        iconLbl.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(1));
        iconLbl.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(-3));
    }

    @Override
    public void onAttachToLayout() {
        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.CENTER);
        // The caption is appended before the icon, so the icon sits to its right.
        layout.appendChild(captionLbl);
        layout.appendChild(iconLbl);

    }

    @Override
    public void onDown() {
        if (hasOnClickListeners()) {
            captionLbl.view.setAlpha(0.5f);
            iconLbl.view.setAlpha(0.5f);
        }
    }

    @Override
    public void onUp() {
        captionLbl.view.setAlpha(1.0f);
        iconLbl.view.setAlpha(1.0f);
    }

    public void rotateUp() {
        animation.setAngle(-179.9f);
        iconLbl.view.startAnimation(animation);
        // The caption changes at once, when the animation starts, not when the rotation finishes.
        setCaption(AppHelper.getString("less"));
    }

    public void rotateDown() {
        animation.setAngle(0.0f);
        iconLbl.view.startAnimation(animation);
        setCaption(AppHelper.getString("more"));
    }

    public void setIcon(String icon) {
        iconLbl.setLabelText(icon);
    }

    public void setCaption(String caption) {
        captionLbl.setLabelText(caption);
    }

    /**
     * Applies the rotation directly with no animation, for setting the initial state.
     */
    public void setUp(){
        iconLbl.view.setRotation(-179.9f);
        setCaption(AppHelper.getString("less"));
    }

    public void setDown(){
        iconLbl.view.setRotation(0f);
        setCaption(AppHelper.getString("more"));
    }

    /**
     * Rotates the icon view's rotation property on every frame instead of filling in the
     * Transformation, so the last angle stays on the view after the animation ends.
     */
    private class Animation extends android.view.animation.Animation {
        private float angleFrom;
        private float angleTo;

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear interpolation: going from 0 to -179.9, an interpolatedTime of 0.5 gives
            // -89.95 degrees, and 1 lands exactly on the target.
            iconLbl.view.setRotation(angleFrom + interpolatedTime * (angleTo - angleFrom));
        }

        @Override
        public boolean willChangeBounds() {
            // Only rotation changes, so the view's layout bounds are unaffected.
            return false;
        }

        @Override
        public void reset() {
            super.reset();

            // Takes the start angle from the icon's current rotation, so reversing partway through
            // turns back from where the icon is now, without a jump.
            angleFrom = iconLbl.view.getRotation();
        }

        public void setAngle(float angle) {
            this.angleTo = angle;
        }
    }
}
