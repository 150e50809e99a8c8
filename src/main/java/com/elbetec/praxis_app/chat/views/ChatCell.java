/*
 * A list cell for the patient's own message: a bubble pushed to the right holds either an
 * attachment button or linkified text, then a timestamp and two overlapping check icons. setChat
 * picks one of three modes: pending upload, plain text or attachment. Cells are reused, so each
 * mode sets the display of both the button and the text label, and no state from a previous
 * message carries over.
 */
package com.elbetec.praxis_app.chat.views;

import android.content.Context;
import android.text.Spanned;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.elbetec.praxis_app.chat.ListInfoChatPatient;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.utils.StringHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

public class ChatCell extends CellWithMargin {

    private static final String TAG = "ChatCell";
    private TextLabel messagePat;
    private TextLabel timestampPat;
    private TextLabel stroke_left;
    private TextLabel stroke_right;
    private AttachmentButton attachmentButton;

    public ChatCell(Context context) {
        super(context);

        // A color value of 0 makes the container background fully transparent.
        contLo.view.setBackgroundColor(0);
        contLo.setFlexDirection(YogaFlexDirection.COLUMN);
        contLo.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(4));

        LayoutNode row = new LayoutNode(context);
        contLo.appendChild(row);
        row.setFlexDirection(YogaFlexDirection.COLUMN);

        LayoutNode bubble = new LayoutNode(context);
        bubble.applyStyles("bubble.patient");
        row.appendChild(bubble);
        bubble.setFlexDirection(YogaFlexDirection.COLUMN);
        // The 108dp left margin moves the bubble to the right side, marking it as the patient's
        // message.
        bubble.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(108));

        LayoutNode contentColumn = new LayoutNode(context);
        bubble.appendChild(contentColumn);
        contentColumn.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(5));
        contentColumn.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(5));
        contentColumn.setMargin(YogaEdge.TOP, DisplayUtils.dpToPxInt(5));

        // The button and the text label share one column, and setChat shows only one of them at a
        // time.
        attachmentButton = new AttachmentButton(context);
        attachmentButton.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(3));
        contentColumn.appendChild(attachmentButton);

        messagePat = new TextLabel(getContext());
        messagePat.applyStyles("label.almostblack");
        messagePat.setMargin(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(11));
        messagePat.setMargin(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(3));
        contentColumn.appendChild(messagePat);

        // A right-justified row for the timestamp, followed by the two check icons.
        LayoutNode strokeRow = new LayoutNode(getContext());
        strokeRow.setFlexDirection(YogaFlexDirection.ROW);
        strokeRow.setJustifyContent(YogaJustify.FLEX_END);
        strokeRow.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(3));
        strokeRow.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));
        bubble.appendChild(strokeRow);

        timestampPat = new TextLabel(context);
        timestampPat.applyStyles("label.timestamp.rightAligned");
        timestampPat.setFlex(1);
        timestampPat.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));
        strokeRow.appendChild(timestampPat);

        this.stroke_left = new TextLabel(context);
        this.stroke_left.setLabelText("\uE876");
        strokeRow.appendChild(this.stroke_left);

        this.stroke_right = new TextLabel(context);
        this.stroke_right.setLabelText("\uE876");
        // The -27dp left margin slides the second icon over the first, so the two form one double
        // mark whose halves are colored separately.
        this.stroke_right.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(-27));
        strokeRow.appendChild(this.stroke_right);
    }

    public void setChat(ListInfoChatPatient chat) {
        // This placeholder text marks an upload still in progress. Only the spinner shows; the
        // button's url is cleared, so a tap does nothing until the upload is done.
        if (chat.text.equals("pending_file_upload")) {
            attachmentButton.setDisplay(YogaDisplay.FLEX);
            attachmentButton.setBusy(true); // shows progress and hides text
            attachmentButton.attachmentUrl = null;
            attachmentButton.cnUid = chat.cnUid;
            messagePat.setDisplay(YogaDisplay.NONE);
        }
        else if (chat.attachmentUrl.equals("")) {
            attachmentButton.setDisplay(YogaDisplay.NONE);
            messagePat.setDisplay(YogaDisplay.FLEX);
            Spanned markup = StringHelper.detectLinks(chat.text);
            this.messagePat.setLabelText(markup);
            messagePat.dirty();
            BetterLinkMovementMethod.linkifyHtml(this.messagePat.getTextView());

        } else {
            attachmentButton.setDisplay(YogaDisplay.FLEX);
            // setBusy(false) also restores the name's alpha, which a pending upload shown earlier
            // in this reused cell may have set to 0.
            attachmentButton.setBusy(false); // hides progress and shows text
            messagePat.setDisplay(YogaDisplay.NONE);
            attachmentButton.setText(chat.attachmentName);
            // The url and cnUid are handed to the button, which reads them on tap.
            attachmentButton.attachmentUrl = chat.attachmentUrl;
            attachmentButton.cnUid = chat.cnUid;
        }

        this.timestampPat.setLabelText(chat.date);

        // Only the value 1 colors a mark. For example, isDelivered 1 and isRead 0 give a colored
        // left mark and a gray right one.
        if (chat.isDelivered == 1) {
            this.stroke_left.applyStyles("label.icon.middle.colored");
        } else {
            this.stroke_left.applyStyles("label.icon.middle.darkGray");
        }
        if (chat.isRead == 1) {
            this.stroke_right.applyStyles("label.icon.middle.colored");
        } else {
            this.stroke_right.applyStyles("label.icon.middle.darkGray");
        }

    }
}
