package com.elbetec.praxis_app.ui.formrenderer.fields;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PictureDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;
import app.form.Field2;

public class CaptionView extends FieldView {

    private final TextLabel captionLbl;
    private final TextLabel copyrightLbl;
    private final TextLabel subcaptionLbl;

    public CaptionView(Field2 field, Context context) {
        super(field, context);

        this.view.setBackgroundColor(Color.TRANSPARENT);

        setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(24));
        setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        setPadding(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(16));

        // optional logo
        if (field.properties.containsKey("logo")) {
            String logo = field.properties.get("logo");
            if (!logo.equals("")) {
                ImageView logoImgView = new ImageView(context);
                // A software layer is set because the logo is drawn as a PictureDrawable.
                logoImgView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                try {
                    SVG svg = SVG.getFromAsset(context.getAssets(), logo);
                    logoImgView.setImageDrawable(new PictureDrawable(svg.renderToPicture()));
                } catch (Exception ex) {
                    Log.w("CaptionView", "Could not load logo asset: " + logo, ex);
                }
                LayoutNode logoWrap = new LayoutNode(logoImgView);
                logoWrap.setMinHeight(DisplayUtils.dpToPxInt(40));
                // The logo takes a quarter of the caption's width.
                logoWrap.setWidthPercent(25);
                logoWrap.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(8));
                appendChild(logoWrap);
            }
        }

        // title
        captionLbl = new TextLabel(context);
        captionLbl.applyStyles("label.darkColored");
        appendChild(captionLbl);

        // copyright (we hide if empty)
        copyrightLbl = new TextLabel(context);
        copyrightLbl.applyStyles("label.verysmall.gray");
        copyrightLbl.setMargin(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(8));
        appendChild(copyrightLbl);

        // subtitle (we hide if empty)
        subcaptionLbl = new TextLabel(context);
        subcaptionLbl.applyStyles("label.black");
        subcaptionLbl.setMargin(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(8));
        appendChild(subcaptionLbl);
    }

    @Override
    public void applyField(boolean reset, boolean reload) {
        super.applyField(reset, reload);
        Field2 field = getField();
        // Without a field there is nothing to show, and the labels keep their previous text and
        // visibility.
        if (field == null) {
            return;
        }

        // Without reload the labels are left as they are, even when reset is true.
        if (reload) {
            // The title is shown in upper case using the default locale.
            captionLbl.setLabelText(field.getNiceTitle().toUpperCase());
            captionLbl.dirty();

            if (!field.subtitle.isEmpty()) {
                subcaptionLbl.setDisplay(YogaDisplay.FLEX);
                subcaptionLbl.setLabelText(field.subtitle);
                subcaptionLbl.dirty();
            } else {
                subcaptionLbl.setDisplay(YogaDisplay.NONE);
            }

            if (field.properties.containsKey("copyright")) {
                String copyright = field.properties.get("copyright");
                if (!copyright.equals("")) {
                    copyrightLbl.setDisplay(YogaDisplay.FLEX);
                    copyrightLbl.setLabelText(copyright);
                    copyrightLbl.dirty();
                } else {
                    copyrightLbl.setDisplay(YogaDisplay.NONE);
                }
            } else {
                copyrightLbl.setDisplay(YogaDisplay.NONE);
            }
        }
    }
}
