/*
 * Shows an AlertDialog as soon as it is constructed and reports the user's choice as ClickType
 * values through one shared RxJava PublishSubject. The positive, negative and dismiss callbacks
 * each push one value into that subject. getObservable exposes every event, while
 * getOnlyPositiveObservable filters for OK. A PublishSubject replays nothing, so a caller has to
 * subscribe right after construction to catch any event.
 */
package com.elbetec.praxis_app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class DialogHelper {

    private final AlertDialog dialog;
    private final PublishSubject<ClickType> sublect = PublishSubject.create();

    public DialogHelper(Context context, String title, String msg, String okButtonText, String noButtonText) {

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(msg);

        dialogBuilder.setPositiveButton(okButtonText, this::onPositiveClick);
        // Passing null for noButtonText leaves the dialog with only the positive button.
        if (noButtonText != null) {
            dialogBuilder.setNegativeButton(noButtonText, this::onNegativeClick);
        }

        dialogBuilder.setOnDismissListener(this::onDismissed);

        dialog = dialogBuilder.show();
    }

    private void onPositiveClick(DialogInterface d, int i) {
        sublect.onNext(ClickType.OK);
    }

    private void onNegativeClick(DialogInterface d, int i) {
        // cancel() dismisses the dialog, which also runs onDismissed, so subscribers see a DISMISS
        // as well as this CANCEL.
        d.cancel();
        sublect.onNext(ClickType.CANCEL);
    }

    private void onDismissed(DialogInterface d) {
        sublect.onNext(ClickType.DISMISS);
    }

    public void close() {
        dialog.cancel();
    }

    public Observable<ClickType> getObservable() {
        return sublect;
    }

    public Observable<ClickType> getOnlyPositiveObservable() {
        return sublect.filter(x -> x == ClickType.OK);
    }

    public enum ClickType {
        OK, CANCEL, DISMISS;
    }
}
