/*
 * A list row holding a note string that a NoteCell displays. The type is the class name, and
 * setupView hands the note to the view only if it is a NoteCell.
 */
package com.elbetec.praxis_app.therapies;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.therapies.views.NoteCell;

/**
 * List row showing a therapy's note (HTML).
 */
public class TherapyNoteListInfo extends ListInfo {
    public String note;

    public TherapyNoteListInfo(String note) {
        this.note = note;
        type = this.getClass().getName();
    }

    @Override
    public View createView(ViewGroup parent) {
        return new NoteCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        if (view instanceof NoteCell) {
            ((NoteCell) view).setText(note);
        }
    }
}
