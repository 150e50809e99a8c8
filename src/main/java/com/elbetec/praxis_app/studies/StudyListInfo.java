/*
 * List row for one study form, carrying its form, template and kid ids.
 */
package com.elbetec.praxis_app.studies;

import com.elbetec.praxis_app.core.lists.ListInfo;

public class StudyListInfo extends ListInfo {

    public long formId = -1;
    public long templateId = -1;
    public long kidId = -1;


}
