/*
 * Chat is a plain data holder for one chat message: public fields with a getter and setter for
 * each. Nothing here validates or converts values, so any value a caller sets is stored as given.
 */
package com.elbetec.praxis_app.chat.model;

import java.util.Date;

public class Chat {

  public Long id;
  public Long uid;
  /**
   * The text, doctorID and attachment fields start as empty strings rather than null, so reading a
   * fresh object never yields null for them unless a setter is given null.
   */
  public String text = "";
  /**
   * The date defaults to the moment the object is created, not to a message timestamp.
   */
  public Date date = new Date();
  /**
   * The int flags all start at 0. No range is enforced, so a setter may store any int.
   */
  public int isRead = 0;
  public int isDelivered = 0;
  public int isDoctor = 0;
  public int showDate = 0;

  public String doctorID = "";
  public String attachment = "";
  public String attachment_name = "";

  public static final String TAG = "chat.model.Chat";

  public String getAttachment() {
    return attachment;
  }

  public String getAttachment_name() {
    return attachment_name;
  }

  public Date getDate() {
    return date;
  }

  public String getDoctorID() {
    return doctorID;
  }

  public Long getId() {
    return id;
  }

  public int getIsDelivered() {
    return isDelivered;
  }

  public int getIsDoctor() {
    return isDoctor;
  }

  public int getIsRead() {
    return isRead;
  }

  public int getShowDate() {
    return showDate;
  }

  public String getText() {
    return text;
  }

  public Long getUid() {
    return uid;
  }

  public void setAttachment(String attachment) {
    this.attachment = attachment;
  }

  public void setAttachment_name(String attachment_name) {
    this.attachment_name = attachment_name;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public void setDoctorID(String doctorID) {
    this.doctorID = doctorID;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setIsDelivered(int isDelivered) {
    this.isDelivered = isDelivered;
  }

  public void setIsDoctor(int isDoctor) {
    this.isDoctor = isDoctor;
  }

  public void setIsRead(int isRead) {
    this.isRead = isRead;
  }

  public void setShowDate(int showDate) {
    this.showDate = showDate;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setUid(Long uid) {
    this.uid = uid;
  }

}
