/*
 * Builds an overlay that fills its parent and pins a rounded panel to the bottom. A flexible
 * spacer above the panel and a close button in the panel's header both call hide(). Below the
 * header, a white content area stacks three icon-and-text buttons. getSubject() merges their
 * clicks into one stream of tags ("photo", "gallery", "file"). createUI runs from the constructor,
 * so the buttons exist before getSubject() can be called.
 */
package com.elbetec.praxis_app.chat.views.flyout;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.ui.GreenButtonNew;

import de.elbetec.libs.common.AppHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.ThemeManager;
import app.form.layout.TouchButton;
import app.form.layout.LayoutNode;
import io.reactivex.rxjava3.core.Observable;

public class FlyOutView extends LayoutNode {
    /**
     * Public so callers can restyle or resubscribe; its click is already wired to hide() in
     * createUI.
     */
    public GreenButtonNew leftButton;
    public LayoutNode contentView;

    /**
     * The three action buttons are private; callers reach their clicks only through getSubject().
     */
    private Y42Button takePhoto;
    private Y42Button pickFromGallery;
    private Y42Button pickFile;

    public FlyOutView(Context context) {
        super(context);
        createUI(context);
    }

    /**
     * Tapping the empty area above the panel dismisses the overlay, like the close button does.
     */
    private void onSpacerClick(View view) {
        Log.d("fo:", "click on spacer");
        hide();
    }

    private void onCloseClick(TouchButton view) {
        hide();
    }

    protected void createUI(Context context) {
        // Absolute positioning with every edge at 0 stretches this node over its whole parent, so
        // the overlay covers the screen it is attached to.
        configure((l) -> {
            l.setPosition(YogaEdge.ALL, DisplayUtils.dpToPxInt(0));
            l.setPositionType(YogaPositionType.ABSOLUTE);
            l.setFlexDirection(YogaFlexDirection.COLUMN);
            l.setAlignItems(YogaAlign.STRETCH);
        });

        LayoutNode spacer = new LayoutNode(context);
        // Flex 1 lets the spacer take all height the panel does not need, which pushes the rounded
        // panel to the bottom edge.
        spacer.setFlex(1);
        appendChild(spacer);

        spacer.view.setOnClickListener(view -> onSpacerClick(view));


        LayoutNode rounded = new LayoutNode(context);
        rounded.applyStyles("flyout.rounded");
        rounded.configure(l -> {
            l.setFlexDirection(YogaFlexDirection.COLUMN);
            l.setAlignItems(YogaAlign.STRETCH);
        });
        appendChild(rounded);

        LayoutNode header = new LayoutNode(context);
        // The header uses the theme's ".colored" color while the content below is plain white, so
        // the header reads as a colored strip.
        header.view.setBackgroundColor(ThemeManager.getInstance2().getColor2(".colored", "color"));
        header.applyStyles("flyout.rounded");
        header.configure(l -> {
            l.setMinHeight(DisplayUtils.dpToPxInt(30));
            l.setFlexDirection(YogaFlexDirection.ROW);
            l.setAlignItems(YogaAlign.CENTER);

            l.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(18));
            l.setPadding(YogaEdge.TOP, DisplayUtils.dpToPxInt(5));
            // The 15dp bottom padding is deeper than the 5dp top padding because the content area
            // is pulled up 10dp over it, which leaves about 5dp visible below the button.
            l.setPadding(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(15));
        });
        rounded.appendChild(header);

        leftButton = new GreenButtonNew(context, "button.colored");
        leftButton.setMinWidth(DisplayUtils.dpToPxInt(50));
        leftButton.setCaption(AppHelper.getString("close"));
        leftButton.onClick().subscribe(view -> onCloseClick(view));
        header.appendChild(leftButton);


        contentView = new LayoutNode(context);
        contentView.setFlexDirection(YogaFlexDirection.COLUMN);
        contentView.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(17));
        // A negative top margin makes the content overlap the header's lower 10dp instead of
        // sitting below it.
        contentView.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(-10));
        contentView.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(12));
        contentView.setMinHeight(DisplayUtils.dpToPxInt(36));
        contentView.view.setBackgroundColor(Color.WHITE);

        // Each button is configured the same way: a glyph code as the icon caption, a localized
        // text label, and a 30dp square layout appended to the content column.
        takePhoto = new Y42Button(context);
        takePhoto.setCaption("\ue3b0");
        takePhoto.setButtonText(AppHelper.getString("take_photo"));
        LayoutNode lBtn = takePhoto.getLayout();
        lBtn.setWidth(DisplayUtils.dpToPxInt(30));
        lBtn.setHeight(DisplayUtils.dpToPxInt(30));
        lBtn.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(10));
        contentView.appendChild(lBtn);

        pickFromGallery = new Y42Button(context);
        pickFromGallery.setCaption("\ue3f4");
        pickFromGallery.setButtonText(AppHelper.getString("take_from_gallery"));
        lBtn = pickFromGallery.getLayout();
        lBtn.setWidth(DisplayUtils.dpToPxInt(30));
        lBtn.setHeight(DisplayUtils.dpToPxInt(30));
        lBtn.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(10));
        contentView.appendChild(lBtn);


        pickFile = new Y42Button(context);
        pickFile.setCaption("\ue226");
        pickFile.setButtonText(AppHelper.getString("take_from_files"));
        lBtn = pickFile.getLayout();
        lBtn.setWidth(DisplayUtils.dpToPxInt(30));
        lBtn.setHeight(DisplayUtils.dpToPxInt(30));
        lBtn.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));
        contentView.appendChild(lBtn);

        rounded.appendChild(contentView);
    }

    /**
     * Each call builds a new merged Observable. Every click on any of the three buttons emits its
     * tag string, so a subscriber can switch on "photo", "gallery" or "file".
     */
    public Observable<String> getSubject() {
        return takePhoto.onClick().map(v ->"photo").mergeWith(pickFromGallery.onClick().map(v ->"gallery")).mergeWith(pickFile.onClick().map(v ->"file"));
    }
}
