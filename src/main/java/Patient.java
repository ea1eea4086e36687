/*
 * Holds one patient's record (id, name, priority, area, entry and discharge times) and orders
 * patients by priority. The constructor falls back to General for an unreadable priority, but the
 * priority setter rejects one with an exception.
 */
import java.io.Serializable;
import java.util.Date;

class Patient implements Comparable<Patient>, Serializable {

	String patientId;
	String name;
	Priority patientPriority;
	String area;
	Date dateEntry;
	Date dateDischarge;

	Patient(String patientId, String name, String priority, String area) {
		this.patientId = patientId;
		this.name = name;
		Priority patientPriority = Priority.parsePriority(priority);
		// parsePriority returns null for a null or unknown name, so such input here becomes
		// General instead of failing construction.
		if (patientPriority == null) {
			patientPriority = Priority.General;
		}
		this.patientPriority = patientPriority;
		this.area = area;
		// The entry time is stamped when the object is created, and the discharge time stays null
		// until a caller sets it.
		this.dateEntry = new Date();
		this.dateDischarge = null;
	}

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Priority getPatientPriority() {
		return patientPriority;
	}

	public void setPatientPriority(String patientPriority) throws Exception {
		Priority newPriority = Priority.parsePriority(patientPriority);
		if (newPriority == null) {
			throw new Exception("Invalid value for new priority");
		}
		this.patientPriority = newPriority;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public Date getDateEntry() {
		return dateEntry;
	}

	public void setDateEntry(Date dateEntry) {
		this.dateEntry = dateEntry;
	}

	public Date getDateDischarge() {
		return dateDischarge;
	}

	public void setDateDischarge(Date dateDischarge) {
		this.dateDischarge = dateDischarge;
	}

	@Override
	public int compareTo(Patient o) {
		// Subtracting the ranks puts higher priority later in ascending order: Critical (3)
		// against General (1) gives 2, so Critical sorts after General.
		return this.patientPriority.getValue() - o.patientPriority.getValue();
	}

	@Override
	public String toString() {
		// A missing discharge date prints as "--". A set discharge date prints in GMT, while the
		// entry date uses Date's default format.
		return new StringBuilder("ID : ").append(this.getPatientId()).append("\n").append("Name : ")
				.append(this.getName()).append("\n").append("Priority : ")
				.append(this.getPatientPriority().toString()).append("\n").append("Area : ")
				.append(this.getArea().toString()).append("\n").append("DateEntry : ")
				.append(this.getDateEntry().toString()).append("\n").append("DateDischarged : ")
				.append(this.getDateDischarge() == null ? "--" : this.getDateDischarge().toGMTString())
				.toString();
	}
}
