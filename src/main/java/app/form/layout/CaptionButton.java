/*
 * Builds a button whose caption is a TextLabel centred both ways in a row layout. The label is
 * created in the constructor but joins the layout tree only when onAttachToLayout runs, so text
 * and styles can be set before attachment.
 */
package app.form.layout;

import android.content.Context;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;

public class CaptionButton extends PressableView {
    protected TextLabel captionLbl;
    protected Boolean busy;

    public CaptionButton(Context context) {
        super(context);

        busy = Boolean.FALSE;
        captionLbl = new TextLabel(getContext());
    }

    @Override
    public void onAttachToLayout() {
        layout.setFlexDirection(YogaFlexDirection.ROW);
        layout.setAlignItems(YogaAlign.CENTER);
        layout.setJustifyContent(YogaJustify.CENTER);
        layout.appendChild(captionLbl);
    }

    public void applyCaptionStyles(String classes){ captionLbl.applyStyles(classes); }
    public String getCaptionLbl() { return (String)captionLbl.getTextView().getText(); }

    public void setCaption(String text) { setCaption(text, Boolean.TRUE); }
    /**
     * With toUpperCase true the text is upper-cased in the default locale, so "ok" shows "OK". The
     * label is marked dirty after either branch.
     */
    public void setCaption(String text, Boolean toUpperCase) {
        if (toUpperCase) {
            captionLbl.setLabelText(text.toUpperCase());
        } else {
            captionLbl.setLabelText(text);
        }
        captionLbl.dirty();
    }

    public void setBusy(Boolean busy) { this.busy = busy; }
    public Boolean isBusy() { return busy; }
}
