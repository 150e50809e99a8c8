/*
 * Builds a dark toolbar row in Yoga layout. The row holds a back button, a text block with a title
 * and optional subtitle, a search block that starts hidden, a focus holder, and any buttons added
 * later through addRightButton. showSearchBar and showCaptions swap the text block and the search
 * block; both use flex 1, so the one displayed takes the same free space. Back clicks and every
 * search text change go to listeners that may be unset. Title and subtitle are kept in fields for
 * the getters.
 */
package com.elbetec.praxis_app.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.views.ShadowImage;

import app.form.layout.CircleIconButton;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

public class YToolbar extends LayoutNode {

    private BackClickListener backClickListener;
    private CircleIconButton backButton;
    /**
     * Last value given to setSubtitle; null until it is called.
     */
    private String subtitle;
    private EditText searchField;
    private String searchHint;
    private LayoutNode searchBlock;
    private String title;

    private LayoutNode textBlock;
    private TextLabel titleLbl;
    private OnTextChangedListener textChangedListener;
    private TextLabel subtitleLbl;

    public YToolbar(Context context) {
        super(context);

        setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(10));
        setPadding(YogaEdge.LEFT, DisplayUtils.dpToPxInt(16));
        setPadding(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(11));

        setFlexDirection(YogaFlexDirection.ROW);
        setAlignItems(YogaAlign.CENTER);

        applyStyles(".darkBar");

        // Elevation exists only from API level 21, so older devices get no toolbar shadow.
        if(Build.VERSION.SDK_INT >= 21)
            view.setElevation(DisplayUtils.dpToPxInt(4));

        backButton = new CircleIconButton(context);
        backButton.applyCaptionStyles(".whiteColored");
        // Clicks go through onBackButtonClicked, which checks for a listener, so the button does
        // nothing until setBackClickListener is called.
        backButton.setOnClickListener(v -> onBackButtonClicked(v));

        backButton.setCaption("\ue5c4");
        backButton.getLayout().setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));
        // The negative left margin pulls the round button 8dp into the 16dp left padding, leaving
        // 8dp from the edge.
        backButton.getLayout().setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(-8));

        appendChild(backButton.getLayout());

        textBlock = new LayoutNode();
        textBlock.setFlex(1f);
        textBlock.setFlexDirection(YogaFlexDirection.COLUMN);
        textBlock.setAlignItems(YogaAlign.STRETCH);

        appendChild(textBlock);

        titleLbl = new TextLabel(context);
        titleLbl.applyStyles("toolbar");
        textBlock.appendChild(titleLbl);

        subtitleLbl = new TextLabel(context);
        subtitleLbl.applyStyles("label.whiteColored");
        subtitleLbl.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(2));
        // Hidden until setSubtitle receives non-empty text.
        subtitleLbl.setDisplay(YogaDisplay.NONE);
        textBlock.appendChild(subtitleLbl);

        searchBlock = new LayoutNode(context);

        // A ShadowImage with a white fill and a 4dp corner radius is the search box background.
        ShadowImage bgShape = new ShadowImage();
        bgShape.backgroundColor = Color.WHITE;
        bgShape.borderRadius = DisplayUtils.dpToPxInt(4);
        searchBlock.view.setBackground(bgShape);

        if(Build.VERSION.SDK_INT >= 21) {
            searchBlock.view.setElevation(2f);
        }

        searchBlock.setFlex(1f);
        searchBlock.setFlexDirection(YogaFlexDirection.ROW);
        searchBlock.setAlignItems(YogaAlign.CENTER);
        searchBlock.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(5));
        searchBlock.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(15));
        // Starts hidden; showSearchBar shows it and hides the text block.
        searchBlock.setDisplay(YogaDisplay.NONE);

        appendChild(searchBlock);

        TextLabel icon = new TextLabel(context);
        icon.applyStyles("label.icon.darkGray");
        icon.setLabelText("\ue8b6");
        icon.setWidth(DisplayUtils.dpToPxInt(24));
        icon.setHeight(DisplayUtils.dpToPxInt(24));
        icon.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(7));
        searchBlock.appendChild(icon);

        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE, so this gets the
        // standard LayoutInflater, which inflates R.layout.edit_text with no parent.
        searchField = (EditText) ((LayoutInflater) context.getSystemService("layout_inflater"))
                .inflate(R.layout.edit_text, null);
        searchField.setId(R.id.absolute);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT);
        searchField.setFocusableInTouchMode(true);
        searchField.setFocusable(true);
        // Up and left focus targets point to the field's own id, so directional navigation in
        // those directions stays on the field.
        searchField.setNextFocusUpId(R.id.absolute);
        searchField.setNextFocusLeftId(R.id.absolute);
        searchField.setGravity(Gravity.CENTER_VERTICAL);
        searchField.setCursorVisible(true);
        searchField.setPadding(0, 0, 0, 0);
        searchField.addTextChangedListener(new TextWatcher() {
            // Runs after every edit, including setText, and passes the whole current text; nothing
            // is sent while no listener is set.
            public void afterTextChanged(Editable s) {
                if(textChangedListener != null) {
                    String text = s.toString();
                    textChangedListener.onChange(text);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Wraps the field in a node that is styled, given a 30dp minimum height and set to flex 1,
        // so it fills the row after the 24dp icon.
        LayoutNode lo = new LayoutNode(searchField);
        lo.applyStyles("text-field.searchField");
        lo.setMinHeight(DisplayUtils.dpToPxInt(30));
        lo.setFlex(1f);
        searchBlock.appendChild(lo);

        // takes the initial focus so the search field does not grab it
        LayoutNode focusHelper = new LayoutNode(context);
        appendChild(focusHelper);
        // A view must be focusable in touch mode to take requestFocus while the device is in touch
        // mode, so both flags are set.
        focusHelper.view.setFocusable(true);
        focusHelper.view.setFocusableInTouchMode(true);
        focusHelper.view.requestFocus();
    }

    private void onBackButtonClicked(View v) {
        if(backClickListener != null) backClickListener.onBackClick();
    }

    public void addRightButton(LayoutNode layoutNode) {
        // Right buttons are appended after the focus holder, so they follow it in the order they
        // are added, each with a 5dp left margin.
        layoutNode.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(5));
        appendChild(layoutNode);
    }

    public void clearFocus() {
        // Drops the field's focus and asks the input method manager to hide the soft keyboard for
        // the field's window; the null check covers a missing service.
        searchField.clearFocus();
        InputMethodManager imm =
                (InputMethodManager) searchField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    public String getSubtitle() {
        return subtitle;
    }


    public String getTitle() {
        return title;
    }

    public void setBackClickListener(BackClickListener backClickListener) {
        this.backClickListener = backClickListener;
    }

    public void setDisplayHomeAsUpEnabled(boolean displayHomeAsUpEnabled) {
        // NONE removes the back button from the layout, so the text block starts at the left
        // padding.
        if(displayHomeAsUpEnabled)
            backButton.getLayout().setDisplay(YogaDisplay.FLEX);
        else
            backButton.getLayout().setDisplay(YogaDisplay.NONE);
    }

    public void setOnTextChangedListener(
            OnTextChangedListener onTextChangedListener) {
        textChangedListener = onTextChangedListener;
    }

    public void setSearchHint(String searchHint) {
        this.searchHint = searchHint;
        searchField.setHint(searchHint);
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;

        // Null and empty both hide the label, and the text is set either way, so the field and the
        // label stay in step.
        if(subtitle == null || subtitle.isEmpty())
            subtitleLbl.setDisplay(YogaDisplay.NONE);
        else
            subtitleLbl.setDisplay(YogaDisplay.FLEX);

        subtitleLbl.setLabelText(this.subtitle);
        subtitleLbl.dirty();
    }

    public void setTitle(String title) {
        this.title = title;
        titleLbl.setLabelText(title);
        titleLbl.dirty();
    }

    public void showCaptions() {
        searchBlock.setDisplay(YogaDisplay.NONE);
        textBlock.setDisplay(YogaDisplay.FLEX);
    }

    /**
     * Swaps the blocks; the field keeps its text between switches.
     */
    public void showSearchBar() {
        searchBlock.setDisplay(YogaDisplay.FLEX);
        textBlock.setDisplay(YogaDisplay.NONE);
    }


    public interface OnTextChangedListener {
        void onChange(String text);
    }


    public interface BackClickListener {
        void onBackClick();
    }

}
