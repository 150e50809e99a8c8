/*
 * Builds the telemedicine entry screen: a scrollable column with an uppercase header, a white box
 * of info text with tappable links, and a green button that opens the QR scanner. Every view hangs
 * off the inherited root layout node. That node is measured and applied to the real views on the
 * first layout pass and again on every later size report. The scanner is started for a result
 * under request code 100, and it sets result 1 once its follow-up flow completes.
 */
package com.elbetec.praxis_app.telemed.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.StringHelper;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

public class TeleMedActivity extends ToolbarActivity {

    private final String TAG = TeleMedActivity.class.getSimpleName();

    /**
     * Request code 100 marks this launch so that a result coming back from the scanner can be
     * matched to it.
     */
    private void startQrScan(View view) {
        Intent i = new Intent(this,TeleMedQRCodeActivity.class);
        startActivityForResult(i,100);   // make sure we get a result back
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the window gets focus; nothing on this screen takes
        // typed input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        toolbar.setTitle(AppHelper.getString("telemed_service_name"));

        LayoutNode section, container, button_container;

        // Wrapping the outer container in a ScrollView lets content taller than the screen scroll,
        // and flex 1 makes it fill the root's free height.
        ScrollView scrollview = new ScrollView(this);
        container = new LayoutNode(scrollview);
        container.setFlex(1);
        container.setOverflow(YogaOverflow.SCROLL);
        container.setFlexDirection(YogaFlexDirection.COLUMN);
        container.setAlignItems(YogaAlign.STRETCH);
        root.appendChild(container);

        LayoutNode scrollableContent = new LayoutNode((this));
        scrollableContent.setOverflow(YogaOverflow.SCROLL);
        // The 40 dp bottom padding leaves space under the button at the end of the scroll.
        scrollableContent.setPadding(YogaEdge.BOTTOM,DisplayUtils.dpToPxInt(40));
        container.appendChild(scrollableContent);

        // header
        TextLabel header = new TextLabel(this);
        scrollableContent.appendChild(header);
        header.setLabelText(AppHelper.getString("telemed_subview_header").toUpperCase());
        header.applyStyles("label.colored");
        header.setMargin(YogaEdge.TOP,DisplayUtils.dpToPxInt(16));
        header.setMargin(YogaEdge.LEFT,DisplayUtils.dpToPxInt(16));
        header.setMargin(YogaEdge.BOTTOM,DisplayUtils.dpToPxInt(10));

        // white box: info and QR code button
        section = new LayoutNode((this));
        scrollableContent.appendChild(section);
        // Stacks the header, the white box and the button container vertically in that order.
        scrollableContent.setFlexDirection(YogaFlexDirection.COLUMN);
        section.view.setBackgroundColor(Color.WHITE);
        section.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        section.setPadding(YogaEdge.VERTICAL,DisplayUtils.dpToPxInt(25));
        section.setFlexDirection(YogaFlexDirection.COLUMN);
        section.setAlignItems(YogaAlign.CENTER);

        LayoutNode borders = new LayoutNode((this));
        section.appendChild(borders);
        // The text column takes the box's full inner width, capped at 400 dp, and the box centers
        // it: a 600 dp screen gives min(600 - 2*16, 400) = 400 dp, while a 360 dp screen gives 328
        // dp.
        borders.setWidthPercent(100);
        borders.setMaxWidth(DisplayUtils.dpToPxInt(400));
        borders.setFlexDirection(YogaFlexDirection.COLUMN);
        borders.setAlignItems(YogaAlign.STRETCH);

        // info text in box
        TextLabel infotext = new TextLabel(this);
        infotext.applyStyles("label.black");
        borders.appendChild(infotext);
        // detectLinks prepares the text, and linkifyHtml then works on the TextView's current
        // content, so it must run after the label text is set.
        infotext.setLabelText(StringHelper.detectLinks(AppHelper.getString("telemed_subview_infotext")));
        BetterLinkMovementMethod.linkifyHtml(infotext.getTextView());

        // container for QR button
        button_container = new LayoutNode();
        button_container.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        scrollableContent.appendChild(button_container);

        // add the green button for QR code scanner
        GreenButton button = new GreenButton(this);
        button_container.appendChild(button.getLayout());
        button.setCaption(AppHelper.getString("telemed_qr_scan_button"));
        // Same cap-and-center scheme as the text column: the full width inside the 16 dp padding,
        // but never wider than 360 dp.
        button.getLayout().setMaxWidth(DisplayUtils.dpToPxInt(360));
        button.getLayout().setWidthPercent(100);
        button.getLayout().setAlignSelf(YogaAlign.CENTER);
        button.getLayout().setMargin(YogaEdge.TOP,DisplayUtils.dpToPxInt(20));
        button.setOnClickListener((View v)-> startQrScan(v));

        attachLayoutListeners();
        // The root view is added on top of the existing content and fills the parent in both
        // directions.
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Recomputes the flexbox positions for the reported size and pushes them onto the views;
        // onLayoutChange repeats this so that a resize or rotation re-flows the tree.
        root.calculateLayout(width,height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width,height);
        root.apply();
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }




}
