package com.elbetec.praxis_app.form.field;

import com.elbetec.praxis_app.form.control.list.Source;

import java.util.HashSet;
import java.util.Set;

/**
 * Choice from a list that ListControl opens in ListVariantsActivity. A single choice is kept in
 * value (valueCaption is what the row shows for it); a multiple choice is kept in values, which
 * starts with the value given.
 */
public class ListField extends Field {
    /**
     * The picker lets the user add own entries.
     */
    public boolean canAdd;
    public boolean isMultiple = false;
    public String pickerTitle, filterTitle, listCaption, listSubcaption, addItemPlaceholder;
    public String valueCaption;
    public Set<String> values = new HashSet<>();
    public Source listSource;
    public ListField(String name, String value, boolean canAdd) {
        super(name, value);
        this.canAdd = canAdd;
        controlClass = "com.elbetec.praxis_app.form.control.ListControl";
    }
    public ListField addListSource(Source listSource) {
        this.listSource = listSource;
        return this;
    }
    public ListField setPickerTitle(String pickerTitle) {
        this.pickerTitle = pickerTitle;
        return this;
    }
    public ListField setFilterTitle(String filterTitle) {
        this.filterTitle = filterTitle;
        return this;
    }
    public ListField setListCaptions(String listCaption, String listSubcaption) {
        this.listCaption = listCaption;
        this.listSubcaption = listSubcaption;
        return this;
    }
    /**
     * A multiple list takes the value that the field was given as its chosen entry.
     */
    public ListField setMultiple(boolean isMultiple) {
        this.isMultiple = isMultiple;
        if (isMultiple && value != null && !value.isEmpty()) values.add(value);
        return this;
    }
    /**
     * Keeps the caller's set and refreshes the control, if one exists.
     */
    public ListField setValues(Set<String> values) {
        this.values = values;
        if (this.control != null) this.control.setField(this);
        return this;
    }
}
