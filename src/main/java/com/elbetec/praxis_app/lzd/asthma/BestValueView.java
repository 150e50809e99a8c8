/*
 * Builds a scrollable information page for a logbook view: on attach it nests a ScrollView node
 * inside the inherited layout and fills it with a header and a body text, both looked up by string
 * key, in a white, horizontally centered column. The option menu is the superclass's list as
 * returned.
 */
package com.elbetec.praxis_app.lzd.asthma;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import java.util.List;

public class BestValueView extends LZD_View {

    private EditText bestValueField;

    public BestValueView(Logbook logbook, LZD_LogbookActivity activity) {
        super(logbook, activity);
    }


    @Override
    public List<MenuItemDesc> getOptionMenuItems() {
        List<MenuItemDesc> menuItems = super.getOptionMenuItems();

        // the save entry is prepared but not added to the menu
        MenuItemDesc m1 = new MenuItemDesc();
        m1.caption = AppHelper.getString("save");
        m1.id = 100;

        return menuItems;
    }

    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();

        // Flex 1 makes this page fill the space its parent gives it, so the scroll node below gets
        // a bounded height to scroll within.
        layout.setFlex(1);

        ScrollView scrollView = new ScrollView(getContext());
        LayoutNode scrollView_l = new LayoutNode((scrollView));
        layout.appendChild(scrollView_l);
        // The scroll node takes all of that height, and SCROLL overflow lets taller content scroll
        // instead of being clipped.
        scrollView_l.setFlex(1);
        scrollView_l.setOverflow(YogaOverflow.SCROLL);
        scrollView_l.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollView_l.setAlignItems(YogaAlign.STRETCH);

        LayoutNode content = new LayoutNode(getContext());
        scrollView_l.appendChild(content);
        content.setFlexDirection(YogaFlexDirection.COLUMN);
        // STRETCH makes the content column as wide as the scroll node, so the white band below
        // spans the full width.
        content.setAlignItems(YogaAlign.STRETCH);

        LayoutNode center_outer = new LayoutNode(getContext());
        center_outer.view.setBackgroundColor(Color.WHITE);

        content.appendChild(center_outer);
        center_outer.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(25));
        center_outer.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(16));
        center_outer.setFlexDirection(YogaFlexDirection.COLUMN);
        // CENTER places the width-capped inner column in the middle of the padded white band.
        center_outer.setAlignItems(YogaAlign.CENTER);

        LayoutNode center = new LayoutNode(getContext());
        center_outer.appendChild(center);
        // The column is full width up to 400 dp. For example, on a 600 dp wide screen the 16 dp
        // side padding leaves 568 dp, and the 400 dp column sits centered with 84 dp on each side.
        center.setWidthPercent(100);
        center.setMaxWidth(DisplayUtils.dpToPxInt(400));
        center.setFlexDirection(YogaFlexDirection.COLUMN);
        center.setAlignItems(YogaAlign.STRETCH);

        TextLabel header = new TextLabel(getContext());
        center.appendChild(header);
        header.setLabelText(AppHelper.getString("lzd_asthma_bestvalue_header"));
        header.applyStyles("label.header1.black");
        header.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(10));

        TextLabel tl = new TextLabel(getContext());
        center.appendChild(tl);
        tl.setLabelText(AppHelper.getString("lzd_asthma_bestvalue_text"));
        tl.applyStyles("label");
    }

}
