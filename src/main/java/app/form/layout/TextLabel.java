/*
 * Layout node backed by a TextView made in the constructor, which then calls canBeDirty. The
 * getter and setter work on that view directly.
 */
package app.form.layout;

import android.content.Context;
import android.widget.TextView;

public class TextLabel extends LayoutNode {
    public TextLabel(Context context) {
        super();

        view = new TextView(context);
        canBeDirty();
    }

    public TextView getTextView() {
        return (TextView)this.view;
    }

    public void setLabelText(CharSequence text) {
        getTextView().setText(text);
    }
}
