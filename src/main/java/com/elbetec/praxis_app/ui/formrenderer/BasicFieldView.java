/*
 * A layout node that holds its form field only through a weak reference, so this node alone never
 * keeps the field reachable.
 */
package com.elbetec.praxis_app.ui.formrenderer;

import android.content.Context;

import app.form.layout.LayoutNode;
import app.form.Field2;

import java.lang.ref.WeakReference;

public class BasicFieldView extends LayoutNode {
    protected WeakReference<Field2> field;

    public BasicFieldView(Context context) {
        super(context);
    }

    public BasicFieldView(Field2 field, Context context) {
        this(context);
        setField(field);
    }

    /**
     * Returns null before any setField call, or once the field has been garbage collected.
     */
    public Field2 getField() {
        if (this.field != null) {
            return this.field.get();
        }
        return null;
    }

    public void setField(Field2 field) {
        this.field = new WeakReference<>(field);
    }
}
