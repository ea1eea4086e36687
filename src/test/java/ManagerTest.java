/*
 * Each test feeds a command script to Manager.main and checks all or part of the printed text. The
 * @Before method deletes the temp file, clears the static map, runs one session that enters
 * 2453.txt and then clears the captured log. That session's exit writes the temp file, which each
 * later main call reloads, replacing the map. In most tests the program argument matters only to a
 * bare enter_patient command, so files with missing fields are passed to show they are not read
 * otherwise. Commands in one script run in order against the same map, which lets a test discharge
 * a patient and query it in one session.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.SystemOutRule;
import org.junit.contrib.java.lang.system.TextFromStandardInputStream;

/**
 * Drives Manager.main end to end with stdin mocked and stdout captured, and compares the printed
 * text. Manager keeps patients in static fields and in its temp file, so each test starts from
 * the same state: only patient 2453 (George, General, ER) stored, entered through main.
 */
public class ManagerTest {
	/**
	 * Standard input stays empty until provideText, so readLine returns null and main leaves its
	 * loop at once.
	 */
	@Rule
	public TextFromStandardInputStream systemInMock = TextFromStandardInputStream.emptyStandardInputStream();

	// Captures everything written to System.out
	@Rule
	public final SystemOutRule systemOutRule = new SystemOutRule().enableLog();

	/**
	 * Marked as a test but also called directly. File.delete returns false for a missing file, and
	 * that result is ignored.
	 */
	@Test
	public void deleteTempFileIfExists() throws IOException {
		File file = new File(Manager.tempFileName);
		file.delete();
	}

	/**
	 * The map must be cleared as well as the file. readPatient leaves the static map as it was
	 * when the file is missing, and that map survives from test to test in one JVM.
	 */
	@Before
	public void enterGeorge() throws IOException {
		deleteTempFileIfExists();
		Manager.id_PatientMap.clear();
		// This session prints "Unable to retrieve data", since the file was just deleted. clearLog
		// below discards that text so each test sees only its own output.
		executeTest(new String[] { "src/test/resources/2453.txt" }, "enter_patient\n" + "exit");
		systemOutRule.clearLog();
	}

	/**
	 * Every main call saves at exit, so after the set-up run the temp file exists and readPatient
	 * prints nothing. The exact-match expectations below rely on that, except the no-history test,
	 * which deletes the file.
	 */
	public String executeTest(String args[], String input) throws IOException {
		systemInMock.provideText(input);
		Manager.main(args);
		// The log holds everything printed since the last clear, so a second call in one test
		// would also return the first call's text.
		String output = systemOutRule.getLog();
		return output;
	}

	@Test
	public void testNoInputNoFileWithoutHistory() throws IOException {
		// Input "" ends the loop on the first readLine. The save then succeeds silently, so the
		// output is just the load message with no newline.
		deleteTempFileIfExists();
		String output = executeTest(new String[] {}, "");
		Assert.assertEquals("Unable to retrieve data", output);
	}

	@Test
	public void testUnreadableHistoryKept() throws IOException {
		// A temp file that holds no saved map ends the run at start and is not overwritten.
		Files.write(Paths.get(Manager.tempFileName), "George".getBytes());
		try {
			executeTest(new String[] {}, "exit");
			// Assert.fail throws an AssertionError, not an IOException, so a main that returns
			// normally fails the test.
			Assert.fail();
		} catch (IOException e) {
			// The content is unchanged because main never reached savePatient.
			Assert.assertEquals("George", new String(Files.readAllBytes(Paths.get(Manager.tempFileName))));
		}
	}

	@Test
	public void testNoInputInvalidFileArg() throws IOException {
		// The bad file name is never opened, since no command asks for it. The saved file loads
		// silently, so nothing is printed.
		String output = executeTest(new String[] { "invalidFile.txt" }, "");
		// Goes to System.err, which the rule does not capture, so the asserted text is unaffected.
		System.err.print(output);
		Assert.assertEquals("", output);
	}

	@Test
	public void testNoInputInvalidFileEnterPatientInvalidArg() throws IOException {
		// No whitespace follows the word, so the pattern does not match. The script has no exit
		// line and ends at end of input, which still saves.
		String output = executeTest(new String[] { "invalidFile.txt" }, "enter_patiente");
		Assert.assertEquals("Invalid Command !\n", output);
	}

	@Test
	public void testInvalidCommandNextPatientArg() throws IOException {
		String output = executeTest(new String[] { "invalidFile.txt" }, "next_patient");
		Assert.assertEquals("Invalid Command !\n", output);
	}

	@Test
	public void testEnterPatientEmptyFile() throws IOException {
		// The first readLine returns null, so the first of the three messages is printed.
		String output = executeTest(new String[] { "src/test/resources/emptyFile/2453.txt" }, "enter_patient\n" + "exit");
		Assert.assertEquals("File must contain name, priority and area\n", output);
	}

	@Test
	public void testEnterPatientNameOnlyFile() throws IOException {
		// A single line gives the name only.
		String output = executeTest(new String[] { "src/test/resources/Nameonly/2453.txt" }, "enter_patient\n" + "exit");
		Assert.assertEquals("File must contain priority and area\n", output);
	}

	@Test
	public void testgetHistoricalNoPatient() throws IOException {
		// The bare command is rejected while parsing, before any file matters.
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"get_historical\n" + "exit");
		Assert.assertEquals("Invalid Command !\n", output);
	}

	@Test
	public void testEnterPatientMissingAreaFile() throws IOException {
		// Two lines give name and priority but no area.
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"enter_patient\n" + "exit");
		Assert.assertEquals("File must contain area\n", output);
	}

	@Test
	public void testSearchPatientInvalidArg() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"search_patient\n" + "exit");
		Assert.assertEquals("Invalid Command !\n", output);
	}

	@Test
	public void testPatientByDayInvalidArg() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"patients_by_day\n" + "exit");
		Assert.assertEquals("Invalid Command !\n", output);
	}

	@Test
	public void testPatientByDayInvalidFormatArg() throws IOException {
		// Day 45 is out of range, so the non-lenient parse fails and its ParseException is
		// reported.
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"patients_by_day 45-2018-23\n" + "exit");
		Assert.assertEquals("Date must be in dd-mm-yyyy format !\n", output);
	}

	@Test
	public void testEnterPatientValidArg() throws IOException {
		// Entering 2453 again replaces the stored patient and prints nothing.
		String output = executeTest(new String[] { "src/test/resources/2453.txt" }, "enter_patient\n" + "exit");
		Assert.assertEquals("", output);
	}

	@Test
	public void testNextPatientValidArgValidPatient() throws IOException {
		// 2453 is the only active patient in ER, so it is the one returned.
		String output = executeTest(new String[] { "src/test/resources/2453.txt" }, "next_patient ER\n" + "exit");
		System.err.print("---" + output + "----");
		boolean containsName = output.contains("Name : George");
		Assert.assertTrue(containsName);
	}

	@Test
	public void testgetHistoricalValidPatient() throws IOException {
		// This run enters nobody, since its file lacks an area, so patient 2453 is the one stored
		// before each test.
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"get_historical 2453\n" + "exit");
		boolean containsName = output.contains("Name : George");
		Assert.assertTrue(containsName);
	}

	@Test
	public void testPatientsByAreaInvalidFormat() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"patients_by_area\n" + "exit");
		Assert.assertEquals("Invalid Command !\n", output);
	}

	@Test
	public void testPatientsByAreaIncorrectArea() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"patients_by_area ABCD\n" + "exit");
		// "ABCD" matches no stored area.
		Assert.assertEquals("No patients found !\n", output);
	}

	@Test
	public void testPatientsByValidArea() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"patients_by_area ER\n" + "exit");
		boolean containsName = output.contains("Name : George");
		Assert.assertTrue(containsName);
	}

	@Test
	public void testNumberPatientsInvalidArea() throws IOException {
		// "EER" is not equal to "ER", so nobody matches.
		String output = executeTest(new String[] { "src/test/resources/2453.txt" }, "number_patients_area EER\n" + "exit");
		Assert.assertEquals("No patients found !\n", output);
	}

	@Test
	public void testNumberPatientsValidArea() throws IOException {
		// One patient, followed by the extra empty line Manager prints after the count.
		String output = executeTest(new String[] { "src/test/resources/2453.txt" }, "number_patients_area ER\n" + "exit");
		Assert.assertEquals("No of patients in ER area : 1\n\n", output);
	}

	@Test
	public void testPatientByDayNoresultvalidArg() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"patients_by_day 12-12-2018\n" + "exit");
		Assert.assertEquals("No patients found !\n", output);
	}

	@Test
	public void testSearchPatientValidArg() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"search_patient 2453\n" + "exit");
		boolean containsName = output.contains("Name : George");
		Assert.assertTrue(containsName);
	}

	@Test
	public void testPatientPriorityAreaNoPriorityAreaArg() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"patients_priority_area\n" + "exit");
		Assert.assertEquals("Invalid Command !\n", output);
	}

	@Test
	public void testPatientPriorityAreaNoAreaArg() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"patients_priority_areaE Critical \n" + "exit");
		Assert.assertEquals("Invalid Command !\n", output);
	}

	@Test
	public void testPatientPriorityAreaInvalidArg() throws IOException {
		// "Critical" is read as the area and "EER" as the priority, which is rejected.
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"patients_priority_area Critical EER\n" + "exit");
		Assert.assertEquals("Invalid priority\n", output);
	}

	@Test
	public void testPatientPriorityAreaNoResultArg() throws IOException {
		// "EER" is read as the area, and the valid priority "Critical" matches nobody there.
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"patients_priority_area EER Critical\n" + "exit");
		Assert.assertEquals("No patients found !\n", output);
	}

	@Test
	public void testPatientPriorityAreaResultArg() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"patients_priority_area ER General\n" + "exit");
		boolean containsName = output.contains("Name : George");
		Assert.assertTrue(containsName);
	}

	@Test
	public void testChangePriorityInvalidUser() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"change_priority 1214 Critical\n" + "exit");
		Assert.assertEquals("Patient not found !\n", output);
	}

	@Test
	public void testPatientByDayvalidArg() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"patients_by_day " + new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + "\n" + "exit");
		boolean containsName = output.contains("Name : George");
		Assert.assertTrue(containsName);
	}

	@Test
	public void testChangeValidPriority() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"change_priority 2453 Critical\n" + "exit");
		// A valid priority prints nothing.
		Assert.assertEquals("", output);
	}

	@Test
	public void testChangeInValidPriority() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"change_priority 2453 Ctical\n" + "exit");
		Assert.assertEquals("Invalid value for new priority\n", output);
	}

	@Test
	public void dischargePatientTestValid() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"finalize_treatment 2453\n" + "exit");
		Assert.assertEquals("", output);
	}

	@Test
	public void testSearchPatientDischargedArg() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"finalize_treatment 2453\n" + "search_patient 2453\n" + "exit");
		Assert.assertEquals("Patient discharged !\n", output);
	}

	@Test
	public void testViewDischargedPatientHistorical() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"finalize_treatment 2453\n" + "get_historical 2453\n" + "exit");
		boolean containsName = output.contains("Name : George");
		Assert.assertTrue(containsName);
	}

	@Test
	public void testViewDischargedPatientHistoricalInvalid() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"get_historicaleS 2453\n" + "exit");
		Assert.assertEquals("Invalid Command !\n", output);
	}

	@Test
	public void testgetHistoricalInvalidPatient() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"get_historical 245\n" + "exit");
		Assert.assertEquals("Patient not found !\n", output);
	}

	@Test
	public void testNextPatientInValidAreaArgNoPatient() throws IOException {
		// "ERP" is an area with no patients.
		String output = executeTest(new String[] { "src/test/resources/2453.txt" }, "next_patient ERP\n" + "exit");
		Assert.assertEquals("No patients left !\n", output);
	}

	@Test
	public void testNextPatientValidArgNoPatient() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/2453.txt" },
				"finalize_treatment 2453\n" + "next_patient ER\n" + "exit");
		Assert.assertEquals("No patients left !\n", output);
	}

	@Test
	public void runHelp() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/2453.txt" }, "help\n" + "exit");
		// startsWith holds only because readPatient finds the saved file and prints nothing first.
		boolean containsOption = output.startsWith("enter_patient");
		Assert.assertTrue(containsOption);
	}

	@Test
	public void totallyInvalidCommand() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/2453.txt" }, "MyHelp\n" + "exit");
		// No prefix matches, so main's own message is printed, not the "Invalid Command !" from
		// argument parsing.
		Assert.assertEquals("Invalid command. Please refer help !\n", output);
	}

	@Test
	public void testEnterPatientFilePathArg() throws IOException {
		// The path after the command is read instead of the program argument, which lacks an area.
		String output = executeTest(new String[] { "src/test/resources/NameAndPriority/2453.txt" },
				"enter_patient src/test/resources/2454.txt\n" + "search_patient 2454\n" + "exit");
		// The check expects Patient.toString to start with the id line and then the name line.
		Assert.assertTrue(output.startsWith("ID : 2454\nName : Maria"));
	}

	@Test
	public void testNextPatientCriticalBeforeGeneral() throws IOException {
		// 2454 enters ER as General, its unknown priority name falling back to it.
		String output = executeTest(new String[] { "src/test/resources/2454.txt" },
				"enter_patient\n" + "change_priority 2453 Critical\n" + "next_patient ER\n" + "exit");
		// After the change, 2453 sorts ahead of 2454 in ER.
		Assert.assertTrue(output.contains("Name : George"));
	}

	@Test
	public void testEnterPatientInValidPriorityArg() throws IOException {
		String output = executeTest(new String[] { "src/test/resources/2454.txt" }, "enter_patient\n" + "exit");
		// Entry with an unknown priority name still prints nothing.
		Assert.assertEquals("", output);
	}
}
