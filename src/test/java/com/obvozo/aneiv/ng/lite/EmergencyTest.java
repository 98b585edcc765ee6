/*
 * Drives the emergency dialog on the first tab and the drug dialog opened from its rows, reading
 * the shown texts to check doses and reading the database after each button. Ui.dialog finds the
 * two dialogs by "Balle" and "tt". The emergency dialog stays open under a drug dialog, so later
 * steps reopen drugs from it without pressing the emergency button again. With no age or weight
 * typed, every figure matches a 60 kg patient.
 */
package com.obvozo.aneiv.ng.lite;

import static com.obvozo.aneiv.ng.lite.Ui.click;
import static com.obvozo.aneiv.ng.lite.Ui.dialog;
import static com.obvozo.aneiv.ng.lite.Ui.root;
import static com.obvozo.aneiv.ng.lite.Ui.text;
import static com.obvozo.aneiv.ng.lite.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {

	private AneIVLite activity;
	private GlobalVars app;

	@Before
	public void setUp() {
		activity = StartTest.startAccepted();
		app = (GlobalVars) activity.getApplication();
		Ui.tab(activity, 0);
	}

	private View openEmergency() {
		click(root(activity), R.id.emergency);
		return dialog(activity, "Balle");
	}

	private View openDrug(View emergency, int row) {
		((LinearLayout) emergency.findViewById(R.id.medlist)).getChildAt(row).performClick();
		return dialog(activity, "tt");
	}

	@Test
	public void emergencyDialogShowsWeightsDrugsAndFixedDoses() {
		View v = openEmergency();
		LinearLayout drugs = (LinearLayout) v.findViewById(R.id.medlist);
		assertEquals(6, drugs.getChildCount());
		View propofol = drugs.getChildAt(2);
		assertEquals("Propofol (10.0)", text(propofol, R.id.emergency_drugname));
		assertEquals("(mg/kg) 1.00 - 1.50 - 2.00 - 2.50 - 3.00", text(propofol, R.id.emergency_drug_dose_per_kilo_text));
		assertEquals("(mg) 60.00 - 90.00 - 120.00 - 150.00 - 180.00", text(propofol, R.id.emergency_drug_dose_text));
		// 0.25 mL/kg/min for 60 kg over 60 minutes gives 0.25 × 60 × 60 = 900 mL/h.
		assertEquals("0.25 mL/Kg/min = 900.00 mL/h", text(v, R.id.emergency_other_intralipid_maint_value));
		assertEquals("1 mg", text(v, R.id.emergency_ephinephrine));
		assertEquals("Mannitol 150 mg/mL (150.0) (g/Kg) 0.25 - 0.5 - 1", text(v, R.id.emergency_other_mannitol_bolus));
		// At 150 mg/mL, 0.25 g/kg for 60 kg is 15 g, and 15000 / 150 = 100 mL; 0.5 and 1 g/kg
		// double that twice.
		assertEquals("(mL) 100.00  200.00  400.00", text(v, R.id.emergency_other_mannitol_bolus_value));
		assertEquals("7", text(v, R.id.emergencyoraltube));

		Medication ketamine = app.getDbHelper().getMedication(103, 100, app.getResources(), null);
		ketamine.setBolusDrugDoses("1;2");
		app.getDbHelper().replaceMedication(ketamine, 100, false, null);
		Medication noDoses = app.getDbHelper().getMedication(101, 100, app.getResources(), null);
		// All-zero dose slots leave the mg line empty, while "1;2" shows only its two doses.
		noDoses.setBolusDrugDoses("0;0;0;0;0");
		app.getDbHelper().replaceMedication(noDoses, 100, false, null);
		type(root(activity), R.id.age, "5");
		type(root(activity), R.id.weight, "20");
		v = openEmergency();
		// With age 5 and 20 kg typed, adrenaline is given per kilo: 0.01 × 20 = 0.20 mg.
		assertEquals("0.01 mg / Kg = 0.20 mg", text(v, R.id.emergency_ephinephrine));
		drugs = (LinearLayout) v.findViewById(R.id.medlist);
		assertEquals("(mg/kg) 1.00 - 2.00", text(drugs.getChildAt(1), R.id.emergency_drug_dose_per_kilo_text));
		assertEquals("(mg) ", text(drugs.getChildAt(2), R.id.emergency_drug_dose_text));
	}

	@Test
	public void drugInfoOkStoresCancelKeepsAndResetRestores() {
		View info = openDrug(openEmergency(), 2);
		type(info, R.id.drug_concentration, "20");
		type(info, R.id.userComment, "checked");
		click(info, R.id.toggleFav);
		click(info, R.id.ok);
		Medication stored = app.getDbHelper().getMedication(101, 100, app.getResources(), null);
		assertEquals(20.0, stored.getMedConc(), 0);
		assertEquals("checked", stored.getComment());
		// OK writes the concentration and the comment together, and one press of the favourite
		// toggle leaves the stored flag false.
		assertFalse(stored.isFavorite());

		info = openDrug(dialog(activity, "Balle"), 1);
		type(info, R.id.drug_concentration, "99");
		click(info, R.id.cancel);
		// Cancel discards the typed 99, so ketamine keeps its stored 10.
		assertEquals(10.0, app.getDbHelper().getMedication(103, 100, app.getResources(), null).getMedConc(), 0);

		info = openDrug(dialog(activity, "Balle"), 2);
		assertEquals("20.00", text(info, R.id.drug_concentration));
		// The reset buttons restore the list's original values, 10.00 and 1.50, rather than the 20
		// that was just saved.
		click(info, R.id.reset_concentration);
		assertEquals("10.00", text(info, R.id.drug_concentration));
		type(info, R.id.drug_min_adult, "9");
		click(info, R.id.reset_adult);
		assertEquals("1.50", text(info, R.id.drug_min_adult));

		type(info, R.id.userComment, "unsaved");
		type(info, R.id.drug_concentration, "1.2.3");
		click(info, R.id.ok);
		// An unreadable concentration stops OK from saving anything, so the typed comment is lost;
		// the minimum array saved earlier still holds four groups.
		assertEquals("checked", app.getDbHelper().getMedication(101, 100, app.getResources(), null).getComment());
		assertEquals(4, stored.getMinArray().split("#").length);
	}
}
