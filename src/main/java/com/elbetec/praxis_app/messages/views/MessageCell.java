/*
 * A message list row: a left column stacks the date, optional patient and doctor lines, the
 * message name and a two-line preview, with a 24 dp icon to its right and a small red dot,
 * positioned absolutely in the left padding, that marks unread messages. The constructor builds
 * this tree once. setMessage then fills it from a Message and a MessageModel, choosing which lines
 * are visible, the icon's glyph and style, and whether the dot shows.
 */
package com.elbetec.praxis_app.messages.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;
import com.elbetec.praxis_app.core.views.DrawableFactory;
import com.elbetec.praxis_app.core.views.ShadowImage;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.messages.model.MessageModel;
import com.elbetec.praxis_app.utils.StringHelper;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;
import app.form.layout.TextLabel;
import app.form.layout.ThemeManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MessageCell extends CellWithMargin {

    private TextLabel dateLbl;
    private TextLabel patientLbl;
    private TextLabel doctorLbl;
    private TextLabel nameBlk;
    private TextLabel descBlk;
    private TextLabel iconLbl;

    private LayoutNode readMarkerLayout;
    private ImageView readMarker;

    public MessageCell(Context context) {
        super(context);

        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);

        // The 32 dp left padding leaves room for the unread dot, which is placed 10 dp from the
        // left below.
        contLo.setPadding(YogaEdge.LEFT, DisplayUtils.dpToPxInt(32));

        LayoutNode col = new LayoutNode();
        contLo.appendChild(col);
        col.setFlexDirection(YogaFlexDirection.COLUMN);
        col.setFlex(1);

        dateLbl = new TextLabel(context);
        col.appendChild(dateLbl);
        dateLbl.applyStyles("label.date");

        patientLbl = new TextLabel(context);
        patientLbl.applyStyles("label.grayLabel");
        col.appendChild(patientLbl);

        doctorLbl = new TextLabel(context);
        doctorLbl.applyStyles("label.grayLabel");
        col.appendChild(doctorLbl);

        nameBlk = new TextLabel(context);
        col.appendChild(nameBlk);
        nameBlk.applyStyles("label.header2.black");

        descBlk = new TextLabel(context);
        col.appendChild(descBlk);
        descBlk.applyStyles("label.grayLabel");
        // The preview is capped at two lines and cut off with an ellipsis at the end.
        descBlk.getTextView().setMaxLines(2);
        descBlk.getTextView().setEllipsize(TextUtils.TruncateAt.END);

        iconLbl = new TextLabel(context);
        contLo.appendChild(iconLbl);

        iconLbl.applyStyles("label.icon.colored");

        iconLbl.setWidth(DisplayUtils.dpToPxInt(24));
        iconLbl.setHeight(DisplayUtils.dpToPxInt(24));

        iconLbl.setMargin(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));
        // The negative right margin pulls the icon 3 dp toward the row's right edge.
        iconLbl.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(-3));

        readMarker = new ImageView(context);
        LayoutNode readMarkerLayout2 = new LayoutNode(readMarker);
        contLo.appendChild(readMarkerLayout2);

        readMarkerLayout2.setWidth(DisplayUtils.dpToPxInt(10));
        readMarkerLayout2.setHeight(DisplayUtils.dpToPxInt(10));
        // Absolute positioning takes the dot out of the row's flow, so it sits 10 dp from the left
        // and 15 dp from the top, inside the padding, without shifting the column.
        readMarkerLayout2.setPositionType(YogaPositionType.ABSOLUTE);
        readMarkerLayout2.setPosition(YogaEdge.LEFT, DisplayUtils.dpToPxInt(10));
        readMarkerLayout2.setPosition(YogaEdge.TOP, DisplayUtils.dpToPxInt(15));
        readMarkerLayout = readMarkerLayout2;
        // The bitmap is rendered through the factory under the key redDot, and the callbacks
        // supply the drawable and its size; a 5 dp corner radius on a 10 by 10 dp area makes the
        // shape a full circle.
        readMarker.setImageBitmap( DrawableFactory.getInstance().renderCachedBitmap("redDot", new DrawableFactory.RenderCallback(){
            @Override
            public Drawable onNeedDrawable() {
                ShadowImage dw = new ShadowImage();
                dw.borderRadius = DisplayUtils.dpToPxInt(5);
                dw.borderWidth = 0;
                dw.backgroundColor = ThemeManager.getInstance2().getColor2("drawable.red", "background");
                return dw;
            }

            @Override
            public DrawableFactory.Size onNeedSize() {
                return new DrawableFactory.Size(DisplayUtils.dpToPxInt(10), DisplayUtils.dpToPxInt(10));
            }
        }));


    }

    /**
     * Fills every label from msg; showPatient and showDoctor only allow their lines, which still
     * stay hidden when the text to show is empty.
     */
    public void setMessage(Message msg, Boolean showPatient, Boolean showDoctor){
        MessageModel ctrl = new MessageModel();
        // Day.month.year with hours and minutes on a 24-hour clock, using German locale
        // conventions.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
        dateLbl.setLabelText(sdf.format(msg.date));
        nameBlk.setLabelText(msg.name);

        // Entities are unescaped and HTML is decoded so that the preview shows plain text; runs of
        // line breaks then collapse to one space, so "a\r\n\nb" becomes "a b".
        String plainText = StringHelper.htmlDecode(StringHelper.unescapeEntities(msg.content)).toString();
        plainText = plainText.replaceAll("[\\n\\r]+", " ");
        descBlk.setLabelText(plainText);


        // The icon text is cleared on each call, and only the confirm case below sets a glyph.
        iconLbl.setLabelText("");



        // Unread messages show the dot, and read ones hide it.
        if(msg.isRead){
            readMarkerLayout.hide();
        }
        else{
            readMarkerLayout.show();
        }

        nameBlk.dirty();
        descBlk.dirty();


        // A status of not_needed leaves the icon style as it is; saved applies the colored style,
        // and any other status applies the gray one.
        String status = ctrl.getCalendarStatus(msg, MyApplication.getAppContext());
        if(!status.equals("not_needed")){
            if(status.equals("saved")){
                iconLbl.applyStyles("label.icon.colored");
            }
            else{
                iconLbl.applyStyles("label.icon.gray");
            }
        }

        // cell has confirm icon
        if(msg.isConfirmable && !msg.isConfirmed){
            // An open confirmation overrides the calendar styling and shows the glyph in red.
            iconLbl.setLabelText("\ue002");
            iconLbl.applyStyles("label.icon.redIcon");
        }

        String realName = ctrl.getRealPatientName(msg);
        // YogaDisplay.NONE drops the label from the layout, so it takes no space when there is no
        // name to show.
        if(showPatient && !realName.equals(""))
        {
            patientLbl.setDisplay(YogaDisplay.FLEX);
            patientLbl.setLabelText(realName);
        }
        else
        {
            patientLbl.setDisplay(YogaDisplay.NONE);
        }

        // The doctor line shows the doctor_id value as it is.
        String doctorName = msg.doctor_id;
        if(showDoctor && !doctorName.equals(""))
        {
            doctorLbl.setDisplay(YogaDisplay.FLEX);
            doctorLbl.setLabelText(doctorName);
        }
        else
        {
            doctorLbl.setDisplay(YogaDisplay.NONE);
        }
    }
}
