/*
 * Checks the rules the tabs rest on without driving any screen. A fresh DecimalInputParser shows
 * how typed numbers are normalised, and Patient objects are built directly against the
 * application's resources. Medication rows are read from list 100 in the application's database
 * and then changed in memory. A unit-related setter has no effect until refreshUnits runs, so
 * every such change is followed by that call before the factor is read. The last test imports a
 * copy of the built-in list twice to show what a newer version does to a value the user has
 * edited.
 */
package com.obvozo.aneiv.ng.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the tabs rest on: input parsing, the patient's weights and a medication's units. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void decimalInputIsNormalised() {
		DecimalInputParser parser = new DecimalInputParser();
		// Spaces are dropped and a comma is read as the decimal point, so " 1, 5 " becomes "1.5",
		// and isChanged reports that the result differs from what was typed.
		assertEquals("1.5", parser.parseValue(" 1, 5 ", true));
		assertTrue(parser.isChanged());
		assertEquals("0.5", parser.parseValue(",5", true));
		// With true as the second argument, a blank entry stays empty and sets isEmpty; with
		// false, an empty entry comes back as "0".
		assertEquals("", parser.parseValue("  ", true));
		assertTrue(parser.isEmpty());
		assertEquals("0", parser.parseValue("", false));
		assertEquals("12", parser.parseValue("12", true));
		assertFalse(parser.isChanged());
	}

	@Test
	public void patientAgeUnitsAndWeightChoices() {
		GlobalVars app = (GlobalVars) StartTest.startAccepted().getApplication();
		Patient child = new Patient(true, 18, 1, 80.0, 0, 11.0, 0, app.getResources());
		// The child is one whole year old by getAgeYears and has an estimated weight of 10.9,
		// which weight choice 3 also returns.
		assertEquals(1, child.getAgeYears());
		assertEquals(10.9, child.getEstimatedWeight(), 0);
		assertEquals(10.9, child.buildWeightResult(3).getValue(), 0);
		child.setAgeUnit(2);
		child.setAge(400);
		// After the unit and age change, the estimate drops to 9.8, so it is recomputed from the
		// current unit and age rather than kept from construction.
		assertEquals(9.8, child.getEstimatedWeight(), 0);

		Patient premature = new Patient(false, 0, 3, 40.0, 0, 1.2, 0, app.getResources());
		// This patient falls into age group 3, and weight choice 1 returns the 1.2 it was built
		// with; setWeightInput then replaces the estimate outright with 1.5.
		assertEquals(3, premature.getAgeGroupIndex());
		assertEquals(1.2, premature.buildWeightResult(1).getValue(), 0);
		premature.setWeightInput(1.5);
		assertEquals(1.5, premature.getEstimatedWeight(), 0);
		assertEquals(65.0, new Patient().getEstimatedWeight(), 0);

		Patient adult = new Patient(true, 40, 0, 170.0, 0, 120.0, 0, app.getResources());
		// Choice 0 returns the entered 120 kg, while choices 1 and 2 give lower figures; the
		// expected 87.56 equals 65.94 plus 0.4 of the 54.06 kg excess.
		assertEquals(65.94, adult.buildWeightResult(1).getValue(), 0.01);
		assertEquals(87.56, adult.buildWeightResult(2).getValue(), 0.01);
		assertEquals(120.0, adult.buildWeightResult(0).getValue(), 0);
	}

	@Test
	public void medicationUnitsFollowDisplayAndAgeGroup() {
		GlobalVars app = (GlobalVars) StartTest.startAccepted().getApplication();
		MedicationDatabase db = app.getDbHelper();
		Medication propofol = db.getMedication(101, 100, app.getResources(), null);
		// The maximum follows the age passed in, so ages 30, 5 and 0 read 2.5, 3.5 and 4 from
		// successive groups.
		assertEquals(2.5f, propofol.getMaxValue(30), 0);
		assertEquals(3.5f, propofol.getMaxValue(5), 0);
		assertEquals(4f, propofol.getMaxValue(0), 0);
		Medication mannitol = db.getMedication(106, 100, app.getResources(), null);
		assertEquals(0.001, mannitol.getConversionFactor(), 0);
		Medication noradrenaline = db.getMedication(203, 100, app.getResources(), null);
		assertEquals("mcg/kg/min", noradrenaline.getRateUnit());
		assertEquals(60, noradrenaline.getTimeFactor());
		assertEquals(1.0, noradrenaline.getConversionFactor(), 0);
		// Concentration type "1" raises noradrenaline's factor from 1 to 1000, but only once
		// refreshUnits has run.
		noradrenaline.setMedConcType("1");
		noradrenaline.refreshUnits();
		assertEquals(1000.0, noradrenaline.getConversionFactor(), 0);
	}

	@Test
	public void medicationFactorsAcrossThreeStepsAndPrematureDoses() {
		GlobalVars app = (GlobalVars) StartTest.startAccepted().getApplication();
		MedicationDatabase db = app.getDbHelper();
		Medication mannitol = db.getMedication(106, 100, app.getResources(), null);
		mannitol.setMedConcType("0");
		mannitol.setMedType(3);
		mannitol.refreshUnits();
		// With concentration type "0", type 3 gives mannitol a factor of 1e9 and type 13 gives it
		// 1e6.
		assertEquals(1e9, mannitol.getConversionFactor(), 0);
		mannitol.setMedType(13);
		mannitol.refreshUnits();
		assertEquals(1e6, mannitol.getConversionFactor(), 0);
		Medication noradrenaline = db.getMedication(203, 100, app.getResources(), null);
		// Display "3" with concentration type "0" gives noradrenaline a factor of 1e9 as well.
		noradrenaline.setDisplay("3");
		noradrenaline.setMedConcType("0");
		noradrenaline.refreshUnits();
		assertEquals(1e9, noradrenaline.getConversionFactor(), 0);

		Medication propofol = db.getMedication(101, 100, app.getResources(), null);
		assertEquals("I", propofol.getPatientGroupLabel(0));
		// A non-zero fourth entry in array field 5 makes age 0 take that value, so the minimum
		// becomes 1 and the group label turns from "I" to "P".
		propofol.setArrayField(5, "1.5#2.5#2.5#1", false);
		assertEquals(1f, propofol.getMinValue(0), 0);
		assertEquals("P", propofol.getPatientGroupLabel(0));
	}

	@Test
	public void reimportKeepsUserValuesAndFlagsNewerVersions() throws Exception {
		AneIVLite activity = StartTest.startAccepted();
		GlobalVars app = (GlobalVars) activity.getApplication();
		String xml = ListImportTest.builtInXml(app).replace("<list_id>100</list_id>", "<list_id>123456</list_id>");
		// The copy gets id 123456 so it does not clash with list 100; status "0" means the import
		// was accepted.
		assertEquals("0", ListImportTest.importXml(app, activity, xml));
		Medication ketamine = app.getDbHelper().getMedication(103, 123456, app.getResources(), null);
		ketamine.setMedConc("50");
		app.getDbHelper().replaceMedication(ketamine, 123456, false, null);

		// Importing version 2 keeps the user's 50 instead of the list's value and marks ketamine
		// as having an update available.
		assertEquals("0", ListImportTest.importXml(app, activity, xml.replace("<version_number>1</version_number>", "<version_number>2</version_number>")));
		ketamine = app.getDbHelper().getMedication(103, 123456, app.getResources(), null);
		assertEquals(50.0, ketamine.getMedConc(), 0);
		assertTrue(ketamine.isUpdateAvailable());
	}
}
