package com.elbetec.praxis_app.lzd.stomachache.ui;

import android.content.Context;

/**
 * Week chart of the stomachache logbook; the same intensity chart as the headache logbook's.
 */
public class BarGraphView extends com.elbetec.praxis_app.lzd.headache.ui.BarGraphView {

    public BarGraphView(Context context) {
        super(context);
    }
}
