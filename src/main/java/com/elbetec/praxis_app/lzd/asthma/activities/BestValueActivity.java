/*
 * Logbook screen that sets its toolbar title to the best-value string and shows a BestValueView
 * built from the inherited logbook and this activity.
 */
package com.elbetec.praxis_app.lzd.asthma.activities;

import com.elbetec.praxis_app.lzd.LZD_LogbookActivity;
import com.elbetec.praxis_app.lzd.LZD_View;
import com.elbetec.praxis_app.lzd.asthma.BestValueView;

import de.elbetec.libs.common.AppHelper;

public class BestValueActivity extends LZD_LogbookActivity {

    @Override
    protected LZD_View createStartView() {
        toolbar.setTitle(AppHelper.getString("lzd_asthma_best_value"));
        return new BestValueView(lb, this);
    }
}
