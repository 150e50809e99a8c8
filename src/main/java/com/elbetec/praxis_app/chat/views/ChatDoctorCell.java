/*
 * A list cell for a doctor's message: an avatar on the left and a bubble holding an optional
 * attachment button, linkified text and a timestamp. setListInfo fills the cell and picks the
 * avatar by matching the message's docId against the current account's doctor and then its
 * colleagues. It loads a matching image with Glide or falls back to an icon. A weak reference to
 * the bound item lets markAsRead forward a read mark to it.
 */
package com.elbetec.praxis_app.chat.views;

import android.content.Context;
import android.text.Spanned;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Colleague;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.chat.ListInfoChatDoctor;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.utils.Icons;
import com.elbetec.praxis_app.utils.StringHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;

import com.shamanland.fonticon.FontIconDrawable;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import java.lang.ref.WeakReference;

public class ChatDoctorCell extends CellWithMargin {

    private static final String TAG = "Chat";
    private TextLabel messageDoc;
    private TextLabel timestampDoc;
    private ImageView profileImage;
    /**
     * The reference is weak so a reused cell does not keep its list item alive. markAsRead does
     * nothing before setListInfo or after the item is collected.
     */
    private WeakReference<ListInfoChatDoctor> listinfo;
    private AttachmentButton attachmentButton;

    public ChatDoctorCell(Context context) {
        super(context);

        contLo.view.setBackgroundColor(0);
        contLo.setFlexDirection(YogaFlexDirection.COLUMN);
        contLo.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(4));

        LayoutNode row = new LayoutNode(context);
        row.setFlexDirection(YogaFlexDirection.ROW);
        // The 60dp right padding keeps the doctor's bubble off the right edge, which belongs to
        // patient messages.
        row.setPadding(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(60));
        row.setFlex(1);

        profileImage = new ImageView(context);
        profileImage.setBackgroundResource(R.drawable.chat_pic_circle);
        // The ImageView is wrapped in a LayoutNode so the layout can size it to 40x40dp.
        LayoutNode profileImageCont = new LayoutNode(profileImage);
        profileImageCont.setHeight(DisplayUtils.dpToPxInt(40));
        profileImageCont.setWidth(DisplayUtils.dpToPxInt(40));
        profileImageCont.view.setBackgroundResource(R.drawable.chat_pic_circle);
        row.appendChild(profileImageCont);

        LayoutNode bubble = new LayoutNode(context);
        bubble.applyStyles("bubble.doctor");
        bubble.setFlexDirection(YogaFlexDirection.COLUMN);
        bubble.setAlignItems(YogaAlign.STRETCH);
        bubble.setFlex(1);
        bubble.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(9));
        bubble.setPadding(YogaEdge.HORIZONTAL, DisplayUtils.dpToPxInt(5));
        bubble.setPadding(YogaEdge.VERTICAL, DisplayUtils.dpToPxInt(5));

        attachmentButton = new AttachmentButton(context);
        attachmentButton.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(3));
        bubble.appendChild(attachmentButton);

        messageDoc = new TextLabel(context);
        messageDoc.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(28));
        messageDoc.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(7));
        messageDoc.applyStyles("label.almostblack");
        bubble.appendChild(messageDoc);

        timestampDoc = new TextLabel(context);
        timestampDoc.applyStyles("label.timestamp.gray.rightAligned");
        timestampDoc.setMargin(YogaEdge.BOTTOM, DisplayUtils.dpToPxInt(6));
        timestampDoc.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(6));
        bubble.appendChild(timestampDoc);

        row.appendChild(bubble);
        contLo.appendChild(row);
    }

    /**
     * Forwards to markReadRemotely on the bound item, if it is still reachable.
     */
    public void markAsRead() {
        if (this.listinfo != null) {
            ListInfoChatDoctor listInfoChatDoctor = this.listinfo.get();
            if (listInfoChatDoctor != null) {
                listInfoChatDoctor.markReadRemotely();
            }
        }

    }

    public void setListInfo(ListInfoChatDoctor listInfo) {
        // Unlike ChatCell, the text is always shown here, even when an attachment is present.
        Spanned markup = StringHelper.detectLinks(listInfo.text);
        this.messageDoc.setLabelText(markup);
        BetterLinkMovementMethod.linkifyHtml(this.messageDoc.getTextView());

        this.messageDoc.dirty();
        this.timestampDoc.setLabelText(listInfo.date);

        this.listinfo = new WeakReference<>(listInfo);

        // Both branches set the button's display, because a reused cell may still show the
        // previous message's attachment.
        if (listInfo.attachmentUrl.equals("")) {
            attachmentButton.setDisplay(YogaDisplay.NONE);
        } else {
            attachmentButton.setText(listInfo.attachmentName);
            attachmentButton.attachmentUrl = listInfo.attachmentUrl;
            attachmentButton.cnUid = listInfo.cnUid;
            attachmentButton.setDisplay(YogaDisplay.FLEX);
        }

        Account acc = MyApplication.instance.getLastAccountVersion();
        // A 40dp icon in the primary color serves as the Glide placeholder, the error image and
        // the no-match fallback.
        FontIconDrawable imageNoUser = Icons.getIcon("\uE853", DisplayUtils.dpToPxInt(40), R.color.primaryColor);

        Doctor doc = acc.doctor;
        if (doc == null) {
            Log.e(TAG, "no doctor in account!");
            profileImage.setImageDrawable(imageNoUser);

        } else {
            // "missing.png" marks the case where no image was found. It remains when no id
            // matches, and the contains check below also catches image links that include it.
            String imageUrl = "missing.png";

            if (doc.userID.equals(listInfo.docId)) {
                imageUrl = doc.getImageLink();

            } else {
                // The loop does not stop at the first match, so if several colleagues share the
                // id, the last one wins.
                for (Colleague colleague : doc.colleagues) {
                    if (colleague.colId.equals(listInfo.docId)) {
                        imageUrl = colleague.getImageLink();
                    }
                }
            }

            if (!imageUrl.contains("missing.png")) {
                // Glide loads the image asynchronously, crops it to a circle and shows the
                // fallback icon while loading or on failure.
                Glide.with(getContext()).load(imageUrl).placeholder(imageNoUser).error(imageNoUser).centerCrop().apply(RequestOptions.circleCropTransform()).into(profileImage);

            } else {
                this.profileImage.setImageDrawable(imageNoUser);
            }
        }
    }
}
