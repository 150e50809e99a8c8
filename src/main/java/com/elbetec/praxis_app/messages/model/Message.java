/*
 * Holds one message's data as public fields with matching getters and setters, plus two derived
 * views. getAttachments parses rawAttachments as XML into Attachment objects, and
 * getPossibleAnswers splits confirmText into answer strings. The constructor sets every string to
 * empty text, every flag to false, both appointment ids to 0 and date to the creation time.
 * message_id and uid stay null until they are set.
 */
package com.elbetec.praxis_app.messages.model;

import de.elbetec.libs.common.xml.XmlNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Message {
    public String content;
    public Date date;
    public String doctor_id;
    public Boolean isConfirmable;
    public Boolean isConfirmed;
    public Boolean isDeleted;
    public Boolean isRead;
    public Long message_id;
    public String name;
    public String patientName;
    public String patient_id;
    public String rawAttachments;
    /**
     * Passed to MessageActivity as extras_message_id when the message is opened from the list. It
     * is null in a freshly constructed instance.
     */
    public Long uid;

    public String type;

    // The confirmable answers - comma delimited text with answers
    public String confirmText;

    // For appointments
    public Long appointment_id;
    public String appointment_date;
    public Long appointment_local_id;

    public Message() {
        this.content = "";
        this.name = "";
        this.date = new Date();
        this.type = "";
        this.confirmText = "";
        this.doctor_id = "";
        this.patient_id = "";
        this.patientName = "";
        this.rawAttachments = "";

        this.isRead = false;
        this.isConfirmable = false;
        this.isConfirmed = false;

        // Zero rather than null marks a message without an appointment, and
        // MessageModel.getCalendarStatus compares against 0.
        this.appointment_id = Long.valueOf(0);
        this.appointment_date = "";
        this.appointment_local_id = Long.valueOf(0);
        this.isDeleted = false;
    }

    public String getAppointment_date() {
        return this.appointment_date;
    }

    public Long getAppointment_id() {
        return this.appointment_id;
    }

    public Long getAppointment_local_id() {
        return this.appointment_local_id;
    }

    /**
     * Returns an empty list when rawAttachments is empty or fails to parse. Otherwise each
     * attachment child becomes one Attachment built from its filename and url child texts. A null
     * rawAttachments throws, because equals is called on it.
     */
    public List<Attachment> getAttachments() {
        List<Attachment> list = new ArrayList();
        if (!this.rawAttachments.equals("")) {
            XmlNode parseString = XmlNode.parseString(this.rawAttachments);
            if (parseString != null) {
                for (XmlNode next : parseString.findChildren("attachment")) {
                    list.add(new Attachment(next.getChildText("filename"), next.getChildText("url")));
                }
            }
        }
        return list;
    }

    public String getConfirmText() {
        return this.confirmText;
    }

    public String getContent() {
        return this.content;
    }

    public Date getDate() {
        return this.date;
    }

    public String getDoctor_id() {
        return this.doctor_id;
    }

    public Boolean getIsConfirmable() {
        return this.isConfirmable;
    }

    public Boolean getIsConfirmed() {
        return this.isConfirmed;
    }

    public Boolean getIsDeleted() {
        return this.isDeleted;
    }

    public Boolean getIsRead() {
        return this.isRead;
    }

    public Long getMessage_id() {
        return this.message_id;
    }

    public String getName() {
        return this.name;
    }

    public String getPatientName() {
        return this.patientName;
    }

    public String getPatient_id() {
        return this.patient_id;
    }

    /**
     * Splits on commas plus any whitespace after them, so "Yes, No,Maybe" gives Yes, No and Maybe.
     * An empty confirmText gives one empty string, not an empty list. The returned list is
     * fixed-size, so add or remove throws.
     */
    public List<String> getPossibleAnswers() {
        return Arrays.asList(this.getConfirmText().split(",\\s*"));
    }

    public String getRawAttachments() {
        return this.rawAttachments;
    }

    public String getType() {
        return this.type;
    }

    public Long getUid() {
        return this.uid;
    }

    public void setAppointment_date(String d) {
        this.appointment_date = d;
    }

    public void setAppointment_id(Long i) {
        this.appointment_id = i;
    }

    public void setAppointment_local_id(Long i) {
        this.appointment_local_id = i;
    }

    public void setConfirmText(String s) {
        this.confirmText = s;
    }

    public void setContent(String s) {
        this.content = s;
    }

    public void setDate(Date s) {
        this.date = s;
    }

    public void setDoctor_id(String s) {
        this.doctor_id = s;
    }

    public void setIsConfirmable(Boolean i) {
        this.isConfirmable = i;
    }

    public void setIsConfirmed(Boolean i) {
        this.isConfirmed = i;
    }

    public void setIsDeleted(Boolean d) {
        this.isDeleted = d;
    }

    public void setIsRead(Boolean i) {
        this.isRead = i;
    }

    public void setMessage_id(Long i) {
        this.message_id = i;
    }

    public void setName(String s) {
        this.name = s;
    }

    public void setPatientName(String s) {
        this.patientName = s;
    }

    public void setPatient_id(String s) {
        this.patient_id = s;
    }

    public void setRawAttachments(String s) {
        this.rawAttachments = s;
    }

    public void setType(String s) {
        this.type = s;
    }

    public void setUid(Long i) {
        this.uid = i;
    }

}
