/*
 * A day separator row in the chat list: a small rounded badge in the theme's ".colored" color
 * showing the date as day, month and year. setListInfo only replaces the label text; the layout is
 * fixed in the constructor.
 */
package com.elbetec.praxis_app.chat.views;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.chat.ListInfoChatDate;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.core.views.ShadowImage;
import com.elbetec.praxis_app.utils.DateHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;
import app.form.layout.ThemeManager;

import java.util.Locale;

public class ChatDateCell extends CellWithMargin {
    private TextLabel date;

    public ChatDateCell(Context context) {
        super(context);

        contLo.view.setBackgroundColor(0);
        contLo.setFlexDirection(YogaFlexDirection.COLUMN);
        contLo.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(4));

        LayoutNode bubble = new LayoutNode(context);
        contLo.appendChild(bubble);
        ShadowImage bgImage = new ShadowImage();
        // The badge color comes from the theme's ".colored" style, so it follows the current
        // theme.
        bgImage.backgroundColor = ThemeManager.getInstance2().getColor2(".colored", "color");
        bgImage.borderRadius = DisplayUtils.dpToPxInt(4);
        bubble.view.setBackground(bgImage);
        // The badge has a fixed 77dp width, and its 70dp left margin places it at the same spot in
        // every separator row.
        bubble.setWidth(DisplayUtils.dpToPxInt(77));
        bubble.setFlexDirection(YogaFlexDirection.COLUMN);
        bubble.setAlignItems(YogaAlign.CENTER);
        bubble.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(16));
        bubble.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(6));
        bubble.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(70));

        this.date = new TextLabel(context);
        this.date.applyStyles("label.white.small");
        bubble.appendChild(this.date);
    }

    public void setListInfo(ListInfoChatDate listInfo) {
        // The "dd.MM.yyyy" pattern gives a two-digit day and month and a four-digit year,
        // separated by dots.
        this.date.setLabelText(DateHelper.format(listInfo.date, "dd.MM.yyyy", Locale.GERMANY, null));

    }
}
