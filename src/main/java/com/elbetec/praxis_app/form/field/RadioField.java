/*
 * A radio choice field whose options are strings in source. The single flag picks the wide control
 * class or the plain one.
 */
package com.elbetec.praxis_app.form.field;

import java.util.ArrayList;
import java.util.List;

public class RadioField extends SliderField {
	public List<String> source = new ArrayList<>();
	/**
	 * useValues and translateFormat are only stored here, with chaining setters for whatever reads
	 * them.
	 */
	public Boolean useValues = true;
	public String translateFormat = "#1#";
	public RadioField(String name, String value) {
		this(name, value, false);
	}
	public RadioField(String name, String value, Boolean single) {
		super(name, value);
		if (single) {
			controlClass = "com.elbetec.praxis_app.form.control.WideRadioControl";
		} else {
			controlClass = "com.elbetec.praxis_app.form.control.RadioControl";
		}
	}
	public RadioField setTranslateFormat(String value) {
		this.translateFormat = value;
		return this;
	}
	public RadioField setUseValues(Boolean value) {
		this.useValues = value;
		return this;
	}
	/**
	 * Replaces the options rather than appending, keeping a reference to the caller's list itself.
	 */
	@Override
	public RadioField addSource(List<String> source) {
		this.source = source;
		return this;
	}
}
