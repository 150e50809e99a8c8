/*
 * Hosts a multi-line EditText whose height follows its line count, from a 28dp minimum up to six
 * lines. The EditText's layout node is added to the host's layout on attach. Each layout pass with
 * a non-zero width recomputes the height. When the line count has changed, the topmost layout is
 * reapplied so the surrounding form moves to fit.
 */
package com.elbetec.praxis_app.ui.formrenderer.form;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;

import com.elbetec.praxis_app.R;

import app.form.layout.DisplayUtils;
import app.form.layout.LayoutHost;
import app.form.layout.LayoutNode;

public class GrowingTextViewContainer extends LayoutHost {

    private static final String TAG = "frm:";
    private final EditText valueLbl;

    private final LayoutNode valueLayout;

    /**
     * Line count at the last height update; starts at 1, so a one-line field triggers no reapply
     * on its first layout.
     */
    private int currentLineCount = 1;

    public GrowingTextViewContainer(Context context) {
        super(context);

        valueLbl = new EditText(context);
        valueLbl.setId(R.id.absolute);
        valueLbl.setSaveEnabled(false);
        valueLbl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        valueLbl.setFocusableInTouchMode(true);
        valueLbl.setFocusable(true);
        // Focus moves up or left point at the field's own id, so they stay on it.
        valueLbl.setNextFocusUpId(R.id.absolute);
        valueLbl.setNextFocusLeftId(R.id.absolute);

        valueLbl.setGravity(Gravity.START | Gravity.TOP);

        valueLbl.setPadding(0,0,0,0);

        valueLayout = new LayoutNode(valueLbl);
        valueLayout.applyStyles("text-field");
    }

    public void adjustFieldHeight() {

        // Example: with a line height of 40px, 3 lines give 120px and 9 lines are capped at 240px.
        // At a density of 2, one line gives 40px, which is raised to the 56px minimum and then
        // padded by 6px to 62px.
        int minHeight = DisplayUtils.dpToPxInt(28);

        int lineCount  = ((EditText) valueLbl).getLineCount();
        int lineHeight = ((EditText) valueLbl).getLineHeight();
        // grow with the text up to six lines
        int totalHeight;
        if (lineCount >= 6) {
            totalHeight = (lineHeight * 6);

        } else {
            totalHeight = (lineHeight * lineCount);
        }

        if (totalHeight < minHeight)
            totalHeight = minHeight;

        totalHeight += DisplayUtils.dpToPxInt(3);

        valueLayout.setHeight(totalHeight);

        // The form is reapplied only when the line count changes, and only if the topmost layout
        // has already been applied. The count is stored either way, so a change seen before the
        // first apply is not repeated.
        if (this.currentLineCount != lineCount) {
            LayoutNode topmostParent = this.getLayout().getTopmostYLayout();

            if (topmostParent.applied) {
                topmostParent.applyToChildren();
            }
            this.currentLineCount = lineCount;
        }
    }

    public EditText getValueView() {
        return this.valueLbl;
    }

    @Override
    public void onAttachToLayout() {
        super.onAttachToLayout();

        this.getLayout().appendChild(valueLayout);
    }

    @Override
    protected void onLayout(boolean result, int left, int top, int right, int bottom) {
        super.onLayout(result, left, top, right, bottom);

        // The height is recomputed only when the frame changed and has a width, since the text
        // cannot wrap into lines at zero width.
        if (result && (right - left) > 0) {
            this.adjustFieldHeight();
        }

    }
}
