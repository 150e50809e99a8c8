/*
 * Builds the add-entry row at the end of the list: a text field that fills the row and a round
 * button that submits the typed text. The cell writes into the SourceAdapter that InputListInfo
 * sets on bind. Gaining focus sets the adapter's isFocused flag, which makes the adapter focus
 * this field again whenever it rebinds the row. A submit hands non-empty text to adapter.addItem.
 */
package com.elbetec.praxis_app.form.control.list;

import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.lists.ui.CellWithMargin;

import app.form.layout.CircleIconButton;
import app.form.layout.DisplayUtils;
import app.form.layout.LayoutNode;

public class InputCell extends CellWithMargin {
    private static final String TAG = "Form.InputCell";
    private EditText tf;
    private CircleIconButton btn;
    /**
     * Assigned by InputListInfo.setupView; both listeners below read it, so it must be set before
     * the user interacts with the row.
     */
    public SourceAdapter adapter;

    public InputCell(Context context) {
        super(context);
        contLo.setFlexDirection(YogaFlexDirection.ROW);
        contLo.setAlignItems(YogaAlign.CENTER);
        // set Layout
        tf = new EditText(context);
        LayoutNode nd = new LayoutNode(tf);
        nd.applyStyles("text-field");
        contLo.appendChild(nd);
        // set EditText object properties
        tf.setId(R.id.absolute);
        tf.setInputType(InputType.TYPE_CLASS_TEXT);

        tf.setFocusableInTouchMode(true);
        tf.setFocusable(true);

        nd.setFlex(1);
        nd.setMargin(YogaEdge.RIGHT, DisplayUtils.dpToPxInt(10));

        tf.setOnFocusChangeListener((view, hasFocus) -> InputCell.this.onFocusChanged(view, hasFocus));
        tf.setHint("---");
        // create Button object
        btn = new CircleIconButton(context);
        LayoutNode btnLo = btn.getLayout();
        contLo.appendChild(btnLo);

        btn.setCaption("\ue811");
        btn.applyCaptionStyles("label.iconCamera.bigIcon.colored");
        btn.setOnClickListener(v -> InputCell.this.submitInput(context, v)
        );
    }

    private void onFocusChanged(View view, boolean hasFocus) {
        // Only gaining focus is recorded; losing focus leaves isFocused as it is, and only
        // submitInput sets it back to false.
        if (hasFocus) {
            adapter.isFocused = true;
        }
    }

    private void submitInput(Context context, View v) {
        Log.d(TAG, "click in input cell");
        // Leading and trailing whitespace is dropped, so input made only of spaces counts as
        // empty.
        String value = tf.getText().toString().trim();

        //- manage keyboard
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Empty input keeps the field focused and forces the keyboard up so typing can go on;
        // non-empty input drops focus and hides the keyboard before the item is added.
        if (value.isEmpty()) {
            adapter.isFocused = true;
            tf.requestFocus();
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            adapter.isFocused = false;
            tf.clearFocus();
            imm.hideSoftInputFromWindow(tf.getWindowToken(), 0);
        }
        if (!value.isEmpty()) {
            adapter.addItem(value);
        }
        // The field is cleared in both branches, so a submitted value does not stay in the field
        // for a second submit.
        tf.setText("");
    }

    public void makeFocus() {
        tf.requestFocus();
    }

    public void setPlaceholder(String placeHolder) {
        tf.setHint(placeHolder);
    }
}
