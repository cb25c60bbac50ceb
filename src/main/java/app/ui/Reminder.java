/*
 * Serializable, cloneable pair of a method code and a minute count; equals and hashCode use both
 * ints, so reminders with the same method and minutes are interchangeable in sets and maps.
 */
package app.ui;

import java.io.Serializable;

public final class Reminder implements Serializable, Cloneable {
    public int mMethod;
    public int mMinutes;

    public Reminder() {
        mMethod = 0;
        mMinutes = 0;
    }

    public Reminder(int sMethod, int sMinutes){
    	mMethod = sMethod;
        mMinutes = sMinutes;
    }

	@Override
	public Object clone() {
		Object obj = null;
		try {
			obj = super.clone();
		} catch (CloneNotSupportedException e) {
			// Not reached: this class implements Cloneable
		}
		return obj;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (!(obj instanceof Reminder)) {
			return false;
		}

		Reminder reminder = (Reminder) obj;
		if (this.mMethod != reminder.mMethod) {
			return false;
		} else if (this.mMinutes != reminder.mMinutes) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;

		int result = 1;

		result = prime * result + this.mMethod;
		result = prime * result + this.mMinutes;

		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Reminder");

		sb.append(" [");
		sb.append("mMethod=");
		sb.append(this.mMethod);
		sb.append(", ");
		sb.append("mMinutes=");
		sb.append(this.mMinutes);
		sb.append("]");

		String result = sb.toString();
		return result;
	}
}
