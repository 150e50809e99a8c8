/*
 * Shows an information screen for an OVS registration and stores that registration in the logbook
 * when the toolbar "next" button is tapped. The OVSObject to store arrives as the serializable
 * intent extra "ovsObject", which the QR scanner screen puts there. After saving, the screen
 * renews the manual telemedicine schedule and returns result 1, which the scanner passes on to its
 * own caller. The layout follows the same scheme as the other screens: the tree is built in
 * onCreate and recalculated on every size report.
 */
package com.elbetec.praxis_app.telemed.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.alarmmanager.SchedulerManagerFactory;
import com.elbetec.praxis_app.telemed.OVSObject;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class TeleMedOVSActivity extends ToolbarActivity {

    /**
     * Runs only from the toolbar button and reads the object from the launching intent each time,
     * so this screen must have been started with the "ovsObject" extra.
     */
    private void saveOvsLogbook(View v) {

        OVSObject o = (OVSObject) getIntent().getExtras().getSerializable("ovsObject");

        // The entry is stored first, and only then is scheduling renewed through the manager the
        // factory returns for this activity.
        TeleMedOVSService.saveOVSLogbook(o);

        // reschedule
        SchedulerManagerFactory.getInstance().getSchedulerManager(TeleMedOVSActivity.this).scheduleTeleMedmanually();

        Log.d("ToolbarActivity", "saved logbook: "+ o.getType());

        // TeleMedQRCodeActivity waits for result code 1 on requests 100 and 154 and then finishes
        // too, so the whole flow closes back to its starting screen.
        setResult(1); // push back result to the calling activity
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle(AppHelper.getString("ovs_service_name"));

        // The "next" button on the right of the toolbar is the only path in this class that saves
        // and returns result 1.
        YToolbarTextButton b = new YToolbarTextButton(this);
        b.setCaption(AppHelper.getString("next"));
        toolbar.addRightButton(b);
        b.setOnClickListener((View v)-> saveOvsLogbook(v));

        LayoutNode section, container;

        ScrollView scrollview = new ScrollView(this);
        // The scroll wrapper with flex 1 fills the root's free height, so a long description can
        // scroll.
        container = new LayoutNode(scrollview);
        container.setFlex(1);
        root.appendChild(container);

        LayoutNode scrollableContent = new LayoutNode((this));
        container.appendChild(scrollableContent);

        // header
        TextLabel header = new TextLabel(this);
        scrollableContent.appendChild(header);
        header.setLabelText(AppHelper.getString("ovs_service_header").toUpperCase());
        header.applyStyles("label.colored");
        header.setMargin(YogaEdge.TOP,DisplayUtils.dpToPxInt(16));
        header.setMargin(YogaEdge.LEFT,DisplayUtils.dpToPxInt(16));
        header.setMargin(YogaEdge.BOTTOM,DisplayUtils.dpToPxInt(10));

        // white box with text
        section = new LayoutNode((this));
        scrollableContent.appendChild(section);
        scrollableContent.setFlexDirection(YogaFlexDirection.COLUMN);
        section.view.setBackgroundColor(Color.WHITE);
        section.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        section.setPadding(YogaEdge.VERTICAL,DisplayUtils.dpToPxInt(25));
        section.setFlexDirection(YogaFlexDirection.COLUMN);
        section.setAlignItems(YogaAlign.CENTER);

        LayoutNode borders = new LayoutNode((this));
        section.appendChild(borders);
        // The box centers this column at full width capped at 400 dp: a 360 dp screen gives 328
        // dp, and a 700 dp screen gives 400 dp.
        borders.setWidthPercent(100);
        borders.setMaxWidth(DisplayUtils.dpToPxInt(400));
        borders.setFlexDirection(YogaFlexDirection.COLUMN);
        borders.setAlignItems(YogaAlign.STRETCH);

        TextLabel infotext = new TextLabel(this);
        borders.appendChild(infotext);
        infotext.setLabelText(AppHelper.getString("ovs_service_desc"));
        infotext.applyStyles("label");

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Recomputes the layout for the reported size and applies it, on the first pass and on
        // every later change.
        root.calculateLayout(width,height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width,height);
        root.apply();
    }
}
