package com.elbetec.praxis_app.studies.model;

import de.elbetec.libs.common.json.JsonValue;

/**
 * One form of a study: its template, the entered content and whether it was sent. content is
 * encrypted with the key bundle keyBundleId when encrypted is set.
 */
public class Form {
    public String title;
    public long template_id;
    public long id;
    public long keyBundleId;
    public boolean encrypted;
    public String xml_template;
    public JsonValue content;
    public boolean sent;

    private Study study;

    public Study getStudy() {
        return study;
    }

    public void setStudy(Study study) {
        this.study = study;
    }
}
