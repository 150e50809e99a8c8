/*
 * Holds one phase of a therapy: a name, a cycle, a start and end date, and a list of notifications
 * for that phase. Equality and hashing use only the cycle and the two dates, so two phases that
 * differ only by name or notifications count as the same. All fields are public and can be changed
 * after construction.
 */
package com.elbetec.praxis_app.therapies.models;

import java.util.ArrayList;
import java.util.Date;

public class TherapyPhase  {

	public String name;
	public String cycle;
	public Date startDate;
	public Date endDate;
	/**
	 * Created empty here, so a phase built with the no-argument constructor still has a list to
	 * add to.
	 */
	public ArrayList<TherapyNotification> notifications = new ArrayList<>();
	
	public TherapyPhase() {
		
	}
	
	/**
	 * Takes no notifications; the phase always starts with an empty list.
	 */
	public TherapyPhase(String name,String cycle, Date startDate, Date endDate) {
		this.name = name;
		this.cycle = cycle;
		this.startDate = startDate;
		this.endDate = endDate;
		this.notifications = new ArrayList<>();
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so a subclass instance never equals a plain TherapyPhase.
		if (getClass() != obj.getClass())
			return false;
		TherapyPhase other = (TherapyPhase) obj;
		if (cycle == null) {
			if (other.cycle != null)
				return false;
		} else if (!cycle.equals(other.cycle))
			return false;
		if (endDate == null) {
			if (other.endDate != null)
				return false;
		} else if (!endDate.equals(other.endDate))
			return false;
		if (startDate == null) {
			if (other.startDate != null)
				return false;
		} else if (!startDate.equals(other.startDate))
			return false;
		return true;
	}

	public String getCycle() {
		return cycle;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the list itself, so items added by the caller become part of this phase.
	 */
	public ArrayList<TherapyNotification> getNotifications() {
		return notifications;
	}

	public Date getStartDate() {
		return startDate;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cycle == null) ? 0 : cycle.hashCode());
		result = prime * result + ((endDate == null) ? 0 : endDate.hashCode());
		result = prime * result + ((startDate == null) ? 0 : startDate.hashCode());
		return result;
	}

}
