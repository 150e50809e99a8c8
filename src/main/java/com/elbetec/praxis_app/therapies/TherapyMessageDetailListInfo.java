/*
 * A list row holding a date and an amount as ready-made strings, shown by a
 * TherapyMessageDetailCell. The type is the class name, and setupView passes both texts on only
 * when it is handed that cell type, leaving other views untouched.
 */
package com.elbetec.praxis_app.therapies;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.views.TherapyMessageDetailCell;

/**
 * List row showing one therapy notification's date above its amount.
 */
public class TherapyMessageDetailListInfo extends ListInfo {
    public String date;
    public String amount;

    public TherapyMessageDetailListInfo(String date, String amount) {
        this.date = date;
        this.amount = amount;
        type = this.getClass().getName();
    }

    @Override
    public View createView(ViewGroup parent) {
        return new TherapyMessageDetailCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        if (view instanceof TherapyMessageDetailCell) {
            ((TherapyMessageDetailCell) view).setTexts(date, amount);
        }
    }
}
