package com.elbetec.praxis_app.core.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

/**
 * The app's busy indicator: a spinner with a message that the user cannot cancel.
 */
public class ProgressDialogHelper {

    private static final String TAG = "ProgressDialogHelper";

    public static ProgressDialog show(Context ctx, String message) {
        return ProgressDialog.show(ctx, "", message, true, false);
    }

    /**
     * Safe to call with null, with a dialog that is no longer showing, or when its window is gone.
     */
    public static void dismiss(ProgressDialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "dialog window already gone: " + e.getMessage());
        }
    }
}
