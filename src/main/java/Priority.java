/**
 * Ranks patients in three levels with numeric weights, Critical highest, and parses a level from
 * its exact constant name.
 */
enum Priority {

	Critical(3), Moderate(2), General(1);

	private int value;

	private Priority(int value) {
		this.value = value;
	}

	int getValue() {
		return value;
	}

	/**
	 * Matching is case-sensitive, so "critical" yields null.
	 */
	static Priority parsePriority(String priority) {
		Priority validPriority = null;
		if (priority != null) {
			try {
				validPriority = Enum.valueOf(Priority.class, priority);
			} catch (IllegalArgumentException e) {
				// unknown priority name: leave the result null
			}
		}
		return validPriority;
	}

}
