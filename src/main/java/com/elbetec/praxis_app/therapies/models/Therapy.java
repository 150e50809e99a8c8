/*
 * Data holder for one therapy: id, name, note, active flag, the child it belongs to and a list of
 * phases, each with its own notifications. getNotifications flattens the phases' notifications
 * into one cached list on its first call. getPatient resolves the child id against the account in
 * MyApplication and falls back to the default patient. Equality and hash code use only the id.
 */
package com.elbetec.praxis_app.therapies.models;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.model.Patient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public class Therapy {

    public	String id;
    public	String name;
    public 	String note;
    /**
     * Starts empty so the feed parser can add phases directly after the no-argument constructor;
     * the other constructors replace it with the caller's list.
     */
    public List<TherapyPhase> phases = new ArrayList<TherapyPhase>();
    /**
     * Built lazily by getNotifications; null means not yet built. Once built, later changes to
     * phases are not reflected.
     */
    List<TherapyNotification> notifications;

    /**
     * An empty string means no child is set, and getPatient then uses the default patient.
     */
    String 	childId 	= "";
    String 	childName 	= "";
    public boolean active;
    Boolean cancelled;

    public Therapy(){}

    /**
     * Defaults to active and not cancelled.
     */
    public Therapy(String id, String name, String note,  List<TherapyPhase> phases, String childId, String childName) {
        this(id, name, note, phases, childId, childName, true, false);
    }

    public Therapy(String id, String name, String note,  List<TherapyPhase> phases, String childId, String childName, boolean active, boolean cancelled) {
        this.id = id;
        this.name = name;
        this.note = note;
        this.phases = phases;
        this.childId = childId;
        this.childName = childName;
        this.active = active;
        this.cancelled = cancelled;

    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    /**
     * The first call concatenates each phase's notifications in phase order. Every call then sorts
     * the cached list in place by TherapyNotification's natural order, so callers share one sorted
     * list object; with no phases the list is empty.
     */
    public List<TherapyNotification> getNotifications() {
        if(notifications == null) {
            notifications = new ArrayList<TherapyNotification>();
            for (TherapyPhase phase : phases) {
                notifications.addAll(phase.getNotifications());
            }
        }
        Collections.sort(notifications);
        return notifications;
    }

    /**
     * Linear search over the sorted notifications; throws NoSuchElementException instead of
     * returning null when no id matches.
     */
    public TherapyNotification getNotification(String notificationId) {
        for (TherapyNotification notification : getNotifications()) {
            if(notification.getId().equals(notificationId)) {
                return notification;
            }
        }
        throw new NoSuchElementException(String.format("Notification with id %s was not found", notificationId));
    }

    public List<TherapyPhase> getPhases() {
        return phases;
    }

    public String getChildId() {
        return childId;
    }

    public String getChildName() {
        return childName;
    }

    public void setChildName(String value) {
        this.childName = value;
    }

    public void setChildId(String value) {
        this.childId = value;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPhases(List<TherapyPhase> phases) {
        this.phases = phases;
    }

    /**
     * Looks up the patient by childId only when childId is non-empty; an empty id or an id the
     * account does not know both fall back to the account's default patient.
     */
    public Patient getPatient() {
        Patient patient = null;

        if(!this.childId.isEmpty()) {
            patient = MyApplication.instance.getAccount().getPatientById(this.childId);
        }

        if(patient == null) {
            patient = MyApplication.instance.getAccount().getDefaultPatient();
        }
        return patient;
    }

    public boolean isActive() { return  active; }

    public void setActive(boolean value) {
        this.active = value;
    }
    public boolean isCancelled() { return this.cancelled; }
    public void setCancelled(boolean value){ this.cancelled = value;}

    /**
     * Consistent with equals because both use only id; a null id hashes to 31 (31 * 1 + 0).
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }
    /**
     * Two therapies are equal when both ids are null or the ids are equal strings. Name, phases
     * and flags are ignored, and a subclass instance never equals a Therapy because getClass must
     * match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Therapy other = (Therapy) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }
}
