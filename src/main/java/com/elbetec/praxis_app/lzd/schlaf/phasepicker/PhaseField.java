package com.elbetec.praxis_app.lzd.schlaf.phasepicker;

import com.elbetec.praxis_app.form.field.Field;

/**
 * Form field for one of the five phases, shown by PhaseControl. The value is the phase index as a
 * decimal string, "0" to "4".
 */
public class PhaseField extends Field {

    public interface PhaseChangedListener {
        void onPhaseChanged(int phase);
    }

    /**
     * Told by PhaseControl whenever a phase is selected, also when the field's value is shown.
     */
    public PhaseChangedListener phaseChangedListener;

    public PhaseField(String name, String value) {
        super(name, value);
        controlClass = "com.elbetec.praxis_app.lzd.schlaf.phasepicker.PhaseControl";
    }

    public PhaseField setPhaseChangedListener(PhaseChangedListener listener) {
        this.phaseChangedListener = listener;
        return this;
    }
}
