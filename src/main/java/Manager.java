/*
 * Runs a console session over a map of patients keyed by id. main loads the map from a serialized
 * file, reads one command per line from standard input until "exit" or end of input, and writes
 * the map back at the end. getArgumentsFromCommand splits each command line, and the line is
 * handed to one method that filters a fresh copy of the map values with Guava predicates. Those
 * methods report failure by throwing an Exception whose message main prints, so such a failure
 * does not end the session. All data lives in static fields shared by every Manager instance, and
 * no method here removes a patient: discharge only sets a date.
 */
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Manager {

	/**
	 * Relative to the working directory. Every run reads it at start and overwrites it at exit,
	 * unless it is there but cannot be read, which ends the run at start.
	 */
	static String tempFileName ="./tempFileName";
	
	/**
	 * Set from the first program argument and read by the bare enter_patient command. It stays
	 * null when no argument is given, which enterPatient rejects as "Invalid File Name". Being
	 * static, it keeps its value into a later main call in the same JVM that passes no argument.
	 */
	static String fileName;
	
	/*
	 * key - patientId, value - Patient Object
	 */
	static Map<String, Patient> id_PatientMap = new HashMap<String, Patient>();
/*
 * Comparator to sort patients based on priority
 */
	static Comparator<Patient> byPriorityOrdering = new Comparator<Patient>() {
		@Override
		public int compare(Patient o1, Patient o2) {
			// Higher getValue() sorts first: with values 3 and 1, compare(p3, p1) gives 1 - 3 =
			// -2, so p3 comes before p1.
			return o2.patientPriority.getValue() - o1.patientPriority.getValue();
		}
	};

	/*
	 * Splits a command of the form "<command> <arg>" or "<command> <arg1> <arg2>" into its arguments
	 */
	public static List<String> getArgumentsFromCommand(String command, String actualCommandValue, int expectedArgs)
			throws Exception {
		// Both patterns are unanchored and used with find. The lazy first group still stretches to
		// the whole first word because whitespace must follow it. Words past the expected count
		// are ignored, so "next_patient ER extra" yields just ER.
		Pattern patternSingleArg = Pattern.compile("(\\S+?)(\\s)(\\S+)");
		// For "patients_priority_area ER General" the groups are 1 = patients_priority_area, 3 =
		// ER, 5 = General. A line with only two words, such as "patients_priority_areaE Critical
		// ", has no match at all.
		Pattern patternDoubleArg = Pattern.compile("(\\S+?)(\\s)(\\S+?)(\\s)(\\S+)");
		// Any count other than 1 selects the two-argument pattern.
		Matcher m = (expectedArgs == 1) ? patternSingleArg.matcher(command) : patternDoubleArg.matcher(command);
		List<String> args = new ArrayList<>();
		try {
			// The first word must equal the command name ignoring case. main routes by startsWith,
			// so "get_historicaleS 2453" matches the pattern but fails here. A bare "next_patient"
			// with no whitespace already fails find.
			if (m.find() && m.group(1).equalsIgnoreCase(actualCommandValue)) {
				args.add(m.group(3));
				if (expectedArgs == 2) {
					args.add(m.group(5));
				}
			} else {
				throw new Exception("Invalid Command !");
			}
		} catch (IndexOutOfBoundsException e) {
			throw new Exception("Invalid Command. Please refer help !");
		}
		return args;
	}

	public static void main(String args[]) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String option = "";
		// The instance only gives access to the instance methods; the data they work on is static.
		Manager instance = new Manager();
		// Loading runs before fileName is taken from args. When the file is missing the message has
		// no newline, and the static map keeps whatever it already held, which is empty only in a
		// fresh JVM. A file that cannot be read ends the run here, so exit does not overwrite it.
		instance.readPatient();
		if (args.length > 0)
			fileName = args[0];
		// Only the exact line "exit" stops the loop, so "exit " with a trailing space falls
		// through to the invalid-command branch. End of input also stops it and still leads to the
		// save.
		while ((option = reader.readLine()) != null && !option.equals("exit")) {
			try {
				// Routing is by prefix only and the exact command word is checked later, so a line
				// like "enter_patiente" reaches this branch and getArgumentsFromCommand rejects
				// it.
				if (option.startsWith("enter_patient")) {
					// The bare command reads the file given as program argument, otherwise the file
					// given after the command.
					if (option.equals("enter_patient")) {
						instance.enterPatient(fileName);
					} else {
						instance.enterPatient(getArgumentsFromCommand(option, "enter_patient", 1).get(0));
					}

				}

				else if (option.startsWith("next_patient")) {
					List<String> arguments = getArgumentsFromCommand(option, "next_patient", 1);
					// This branch uses println while get_historical and search_patient use print,
					// so only here does a newline follow the patient text.
					System.out.println(instance.next_patient(arguments.get(0)).toString());

				}

				else if (option.startsWith("finalize_treatment")) {
					List<String> arguments = getArgumentsFromCommand(option, "finalize_treatment", 1);
					instance.finalize_treatment(arguments.get(0));
				}

				else if (option.startsWith("get_historical")) {
					List<String> arguments = getArgumentsFromCommand(option, "get_historical", 1);
					System.out.print(instance.get_historical(arguments.get(0)).toString());

				}

				else if (option.startsWith("search_patient")) {
					List<String> arguments = getArgumentsFromCommand(option, "search_patient", 1);
					System.out.print(instance.searchActivePatient(arguments.get(0)).toString());

				}

				else if (option.startsWith("change_priority")) {
					List<String> arguments = getArgumentsFromCommand(option, "change_priority", 2);
					// The raw priority text goes straight to the patient; Manager does no check of
					// it on this path.
					instance.changePatientPriority(arguments.get(0), arguments.get(1));

				}

				else if (option.startsWith("patients_by_day")) {
					List<String> arguments = getArgumentsFromCommand(option, "patients_by_day", 1);

					// The header is printed only after the search returns, so when the search
					// throws "No patients found !" that message appears alone.
					List<Patient> patientsByDay = instance.getPatientByDate(arguments.get(0));
					System.out.println("Patients found admitted on " + arguments.get(0));
					for (Patient patient : patientsByDay) {
						System.out.println(patient);
					}

				}

				else if (option.startsWith("patients_by_area")) {
					List<String> arguments = getArgumentsFromCommand(option, "patients_by_area", 1);

					List<Patient> patientsByArea = instance.getPatientByArea(arguments.get(0));
					System.out.println("Patients found in " + arguments.get(0) + " area :");
					for (Patient patient : patientsByArea) {
						System.out.println(patient);
					}

				}

				else if (option.startsWith("number_patients_area")) {
					List<String> arguments = getArgumentsFromCommand(option, "number_patients_area", 1);

					int patientsCount = instance.getPatientCountByArea(arguments.get(0));
					// The explicit "\n" plus println leave an empty line after the count, e.g. "No
					// of patients in ER area : 1\n\n". A count of zero is never printed, because
					// getPatientCountByArea throws when nobody matches.
					System.out.println("No of patients in " + arguments.get(0) + " area : " + patientsCount + "\n");

				}

				else if (option.startsWith("patients_priority_area")) {
					List<String> arguments = getArgumentsFromCommand(option, "patients_priority_area", 2);

					// The first word after the command is the area and the second the priority, as
					// in the help text, so the call swaps them into the method's (priority, area)
					// order.
					List<Patient> patientResults = instance.getPatientByPriorityArea(arguments.get(1), arguments.get(0));

					System.out.println(
							"No of patients in " + arguments.get(0) + " area, with " + arguments.get(1) + " priority :");
					for (Patient patient : patientResults) {
						System.out.println(patient);
					}
				}

				else if (option.startsWith("help")) {
					System.out.println(instance.printHelp());

				}

				else
					System.out.println("Invalid command. Please refer help !");
			} catch (Exception e) {
				// Every message gets its own newline here. An exception without a message prints
				// as "null".
				System.out.print(e.getMessage() + "\n");
			}
		}

		// Reached after "exit" or end of input, but not when main leaves through an exception.
		instance.savePatient();
	}

	/*
	 * Method to print help in the program
	 */
	String printHelp() {
		return "enter_patient - Enter new patient with the file passed as program argument\n"
				+ "enter_patient <FilePath> - Enter new patient from the given file\n"
				+ "next_patient <Area> - Retrieve next patient in the area mentioned\n"
				+ "finalize_treatment <PatientId> - Discharge patient\n"
				+ "get_historical <PatientId> - Retrieve history of the patient\n"
				+ "search_patient <PatientId> - Retrieve patient who is not discharged\n"
				+ "change_priority <PatientId> <newPriority> - Change priority of patient to a new priority\n"
				+ "patients_by_day <Date> - Retrieve all patients admitted on the date given in dd-mm-yyyy format.\n"
				+ "patients_by_area <Area> - Retrieve patients from a given area\n"
				+ "number_patients_area <Area> - Retrieve number of patients in specific area\n"
				+ "patients_priority_area <Area> <Priority> - Retrieve patients by area and priority\n"
				+ "exit - Exit the program";
	}

	/*
	 * Method to store patient history in seperate file
	 */
	public void savePatient() {
		// Overwrites the temp file with the whole map through Java serialization, so Patient and
		// everything it holds must be serializable. Any failure prints "Unable to save data" with
		// no newline and is otherwise swallowed.
		try {
			FileOutputStream fileOutput = new FileOutputStream(new File(tempFileName));
			ObjectOutputStream o = new ObjectOutputStream(fileOutput);

			o.writeObject(id_PatientMap);
			o.close();
			fileOutput.close();

		} catch (Exception e) {
			System.out.print("Unable to save data");
		}
	}

	public void readPatient() throws IOException {
		try {
			FileInputStream fileInput = new FileInputStream(new File(tempFileName));
			ObjectInputStream o = new ObjectInputStream(fileInput);
			// Replaces the map reference wholesale with the saved one. The cast to Map is checked
			// at runtime, but its key and value types are not.
			id_PatientMap = (Map<String, Patient>) o.readObject();
			o.close();
			fileInput.close();

		} catch (FileNotFoundException e) {
			System.out.print("Unable to retrieve data");
		} catch (Exception e) {
			// Corrupt contents, a missing class or a saved object that is not a map all end up
			// here. Since main calls readPatient outside its try block, this ends the run.
			throw new IOException("Unable to retrieve data", e);
		}
	}

	/**
	 * Reads the first three lines of the file as name, priority and area, in that order. Further
	 * lines are ignored, and an empty line still counts, so a blank second line gives an empty
	 * priority.
	 */
	public void enterPatient(String finalFileName) throws Exception {
		String name = null;
		String priority = null;
		String area = null;

		if (finalFileName == null) {
			throw new Exception("Invalid File Name");
		}
		File file = new File(finalFileName);
		// try-with-resources closes the reader on the missing-line exceptions too. Those are plain
		// Exceptions, so they pass both catch clauses unchanged.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
			String line;
			if ((line = reader.readLine()) != null) {
				name = line;
			} else {
				throw new Exception("File must contain name, priority and area");
			}
			if ((line = reader.readLine()) != null) {
				priority = line;
			} else {
				throw new Exception("File must contain priority and area");
			}
			if ((line = reader.readLine()) != null) {
				area = line;
			} else {
				throw new Exception("File must contain area");
			}

			// The id comes from the path. replaceAll strips everything up to the last "/" (a
			// greedy regex), and replace drops every literal ".txt", so
			// "src/test/resources/2453.txt" gives "2453". Backslash-separated paths keep their
			// directories in the id.
			Patient patient = new Patient(finalFileName.replaceAll(".*/", "").replace(".txt", ""), name, priority, area);
			// An id already in the map is replaced by the newly read patient.
			id_PatientMap.put(patient.getPatientId(), patient);

		} catch (FileNotFoundException e) {
			// FileInputStream also throws this for a directory or a file it cannot open, so those
			// cases report "Invalid File Name" too.
			throw new Exception("Invalid File Name");
		} catch (SecurityException e) {
			throw new Exception("File is protected");
		}
	}

	public Patient next_patient(String area) throws Exception {
		List<Patient> patientList = new ArrayList<Patient>(id_PatientMap.values());
		// The area match is exact and case-sensitive, and discharged patients are skipped. The
		// area queries further down, by contrast, include discharged patients.
		Predicate<Patient> nextPatient = patient -> patient.getArea().equals(area) && patient.getDateDischarge() == null;
		// Higher getValue() sorts first. Equal priorities follow HashMap iteration order, which is
		// unspecified. The chosen patient stays in the map.
		List<Patient> results = FluentIterable.from(patientList).filter(nextPatient).toSortedList(byPriorityOrdering);
		if (results.size() > 0) {
			return results.get(0);
		} else {
			// An unknown area and an area whose patients are all discharged give the same message.
			throw new Exception("No patients left !");
		}
	}

	public void finalize_treatment(String patientId) throws Exception {
		Patient outPatient = findPatientById(patientId);
		// Stamps the current time. A second call on the same patient replaces the earlier date.
		outPatient.setDateDischarge(new Date());
		id_PatientMap.put(outPatient.getPatientId(), outPatient);
	}

	public String get_historical(String patientId) throws Exception {
		// Works for discharged patients as well, unlike searchActivePatient.
		Patient patient = findPatientById(patientId);
		return patient.toString();
	}

	public Patient searchActivePatient(String patientId) throws Exception {
		Patient patient = findPatientById(patientId);
		if (patient.getDateDischarge() != null) {
			throw new Exception("Patient discharged !");
		}
		return patient;
	}

	public void changePatientPriority(String patientId, String newPriority) throws Exception {
		Patient patient = findPatientById(patientId);
		patient.setPatientPriority(newPriority);
		id_PatientMap.put(patient.getPatientId(), patient);
	}

	public List<Patient> getPatientByDate(String date) throws Exception {
		List<Patient> results = null;
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");

		// Non-lenient parsing rejects out-of-range fields such as "45-2018-23".
		formatter.setLenient(false);
		try {
			// parse only validates here, and its result is unused. A day written with one digit
			// still parses, because parsing ignores digit counts, and parse also ignores trailing
			// text after a valid date. Such input then matches nobody, because the comparison
			// below is on the exact text.
			formatter.parse(date);
			List<Patient> patientList = new ArrayList<Patient>(id_PatientMap.values());
			// Entry dates are formatted with the same formatter and default time zone, then
			// compared as strings with the input.
			Predicate<Patient> findPatientByDate = patient -> formatter.format(patient.getDateEntry()).equals(date);
			results = FluentIterable.from(patientList).filter(findPatientByDate).toList();
			if (results.size() > 0) {
				return results;
			} else {
				throw new Exception("No patients found !");
			}

		} catch (ParseException e) {
			throw new Exception("Date must be in dd-mm-yyyy format !");
		}

	}

	public List<Patient> getPatientByArea(String area) throws Exception {
		List<Patient> patientList = new ArrayList<Patient>(id_PatientMap.values());
		// Exact, case-sensitive match that includes discharged patients, so "EER" finds nothing
		// when patients are stored under "ER".
		Predicate<Patient> findPatientByArea = patient -> patient.getArea().equals(area);
		List<Patient> results = FluentIterable.from(patientList).filter(findPatientByArea).toList();
		if (results.size() > 0) {
			return results;
		} else {
			throw new Exception("No patients found !");
		}
	}

	public int getPatientCountByArea(String area) throws Exception {
		// This call inherits the throw on no match, so the count returned is at least 1.
		List<Patient> patientList = getPatientByArea(area);
		return patientList.size();
	}

	public List<Patient> getPatientByPriorityArea(String priority, String area) throws Exception {
		// A null result from parsePriority is rejected before any filtering.
		Priority searchPriority = Priority.parsePriority(priority);
		if (searchPriority == null) {
			throw new Exception("Invalid priority");
		}
		if (area.equals("")) {
			throw new Exception("Invalid area");
		}
		Predicate<Patient> findPatientByArea = patient -> patient.getArea().equals(area);

		Predicate<Patient> findPatientByPriority = patient -> patient.getPatientPriority().equals(searchPriority);
		List<Patient> patientList = new ArrayList<Patient>(id_PatientMap.values());
		List<Patient> results = FluentIterable.from(patientList).filter(findPatientByPriority)
				.filter(findPatientByArea).toList();
		if (results.size() > 0) {
			return results;
		} else {
			throw new Exception("No patients found !");
		}
	}

	public Patient findPatientById(String patientId) throws Exception {
		// Every id-based command goes through this method, so they share both of its error
		// messages.
		if (patientId.equals("")) {
			throw new Exception("Invalid Patient Id");
		}
		List<Patient> patientList = new ArrayList<Patient>(id_PatientMap.values());
		// Equality is exact, so "245" does not find "2453". If several patients match, the first
		// in map iteration order is returned.
		Predicate<Patient> findPatient = patient -> patient.getPatientId().equals(patientId);

		List<Patient> results = FluentIterable.from(patientList).filter(findPatient).toList();
		if (results.size() > 0) {
			return results.get(0);
		} else {
			throw new Exception("Patient not found !");
		}
	}
}
