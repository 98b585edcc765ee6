/*
 * Robolectric tests of the patient, operating room and airway tabs. Each test starts the app with
 * the licence accepted, opens one tab, types into its fields and checks the texts the tab
 * computes. Values typed on the patient tab at index 0 feed the other tabs, so tests switch to tab
 * 0, change age, weight or height, and switch back to see the derived values change. The first
 * test also checks that entries are stored in preferences, survive a new start and are reset by
 * the new patient dialog.
 */
package com.obvozo.aneiv.ng.lite;

import static com.obvozo.aneiv.ng.lite.Ui.click;
import static com.obvozo.aneiv.ng.lite.Ui.root;
import static com.obvozo.aneiv.ng.lite.Ui.select;
import static com.obvozo.aneiv.ng.lite.Ui.tab;
import static com.obvozo.aneiv.ng.lite.Ui.text;
import static com.obvozo.aneiv.ng.lite.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PatientTabsTest {

	@Test
	public void patientTabComputesStoresAndResets() {
		AneIVLite activity = StartTest.startAccepted();
		tab(activity, 0);
		View v = root(activity);
		type(v, R.id.age, "40");
		type(v, R.id.weight, "80");
		type(v, R.id.height, "180");
		click(v, R.id.togglesex);
		// The BMI of 24.69 is 80 kg divided by 1.80 m squared.
		assertEquals("80.00 kg (+6.68%)", text(v, R.id.tbw));
		assertEquals("74.99 kg", text(v, R.id.ibw));
		assertEquals("80.00 kg", text(v, R.id.abw));
		assertEquals("61.73 kg", text(v, R.id.lbw));
		assertEquals("24.69", text(v, R.id.bmi));
		assertEquals("19964.21 cm²", text(v, R.id.bsa));
		GlobalVars app = (GlobalVars) activity.getApplication();
		assertEquals(40, app.getPrefs().getInt("pref_age", 0));
		assertTrue(app.getPrefs().getBoolean("pref_sex", false));

		// A second start reads the stored entries back. v still belongs to the first activity,
		// which the rest of the test keeps using.
		View again = root(StartTest.start());
		assertEquals("40", text(again, R.id.age));
		assertEquals("80.00", text(again, R.id.weight));

		// With pounds and feet selected, 176.37 lb gives back about 80 kg, and 6 ft gives 182.88
		// cm, which is 6 times 30.48.
		select(v, R.id.weightTypeSpinner, 1);
		type(v, R.id.weight, "176.37");
		select(v, R.id.heightTypeSpinner, 1);
		type(v, R.id.height, "6");
		assertTrue(text(v, R.id.tbw).startsWith("80.00 kg"));
		assertEquals("182.88 cm", text(v, R.id.heightCmTxt));

		type(v, R.id.age, "4");
		// At age 4 a weight is calculated for the child and the adult weight block is hidden.
		assertEquals("18.00 kg", text(v, R.id.calculatedweight));
		assertEquals(View.GONE, v.findViewById(R.id.adultWeights).getVisibility());

		// Text that is not a number is refused with the age error toast.
		type(v, R.id.age, "x");
		assertEquals(activity.getString(R.string.age_error), ShadowToast.getTextOfLatestToast());

		click(v, R.id.newpatient);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the new patient dialog resets age, weight, height and units to 55, 60 kg, 165
		// cm and kg, and stores them.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.idle();
		assertEquals("55", text(v, R.id.age));
		assertEquals("60.00", text(v, R.id.weight));
		assertEquals("165.0", text(v, R.id.height));
		assertEquals("kg", ((Spinner) v.findViewById(R.id.weightTypeSpinner)).getSelectedItem());
		assertEquals(0, app.getPrefs().getInt("pref_heightType", -1));
		assertEquals(60.0, app.getPatient().getWeightKg(), 0);
	}

	@Test
	public void orTabReplacesLossesForTheChosenWeight() {
		AneIVLite activity = StartTest.startAccepted();
		tab(activity, 1);
		View v = root(activity);
		type(v, R.id.preopfasting, "8");
		type(v, R.id.peroploss, "4");
		type(v, R.id.opduration, "2");
		type(v, R.id.bloodloss, "500");
		type(v, R.id.urineoutput, "100");
		type(v, R.id.otherlosses, "50");
		// The defaults give a 60 kg patient. 480 mL is 4 mL/kg/h times 60 kg over 2 h, and the
		// total 1850 is 720 + 480 + 500 + 100 + 50.
		assertEquals("720.00 mL", text(v, R.id.prefast));
		assertEquals("480.00 mL", text(v, R.id.perspiratiolosses));
		assertEquals("150.0 mL", text(v, R.id.urinetoherlosses));
		assertEquals("1850.00 mL", text(v, R.id.totalloss));
		// 1350 is the total of 1850 minus the 500 mL blood loss. On top of it, crystalloids add
		// 1500 mL for that blood loss and colloids add 500 mL.
		assertEquals("1350.00 + 1500.00 mL", text(v, R.id.crystalloids));
		assertEquals("1350.00 + 500.00 mL", text(v, R.id.colloids));
		// A blood volume of 3900 mL is 65 mL/kg times 60 kg, and 1170 mL is 30 percent of it.
		// Child maintenance shows NA for this adult.
		assertEquals("3900.00 mL", text(v, R.id.bv));
		assertEquals("1170.00 mL", text(v, R.id.thirtyprct));
		assertEquals("NA", text(v, R.id.maintfluid_children));
		type(v, R.id.peroploss, "0");
		// Dropping the rate to 0 removes exactly the 480 mL perspiration share.
		assertEquals("1370.00 mL", text(v, R.id.totalloss));
		type(v, R.id.peroploss, "4");

		// The second weight choice switches calculations to 56.91 kg, and the fasting loss scales
		// down with it.
		select(v, R.id.weightspinner, 1);
		assertEquals("56.91 kg", text(v, R.id.weighttocalc));
		assertEquals("682.91 mL", text(v, R.id.prefast));

		tab(activity, 0);
		type(v, R.id.age, "3");
		type(v, R.id.weight, "14");
		tab(activity, 1);
		// Age 3 at 14 kg now gets a child maintenance rate.
		assertEquals("48.00 mL / h", text(v, R.id.maintfluid_children));
	}

	@Test
	public void airwayTabShowsSizesHintsAndChildRows() {
		AneIVLite activity = StartTest.startAccepted();
		tab(activity, 4);
		View v = root(activity);
		// The defaults show adult tube sizes and hide the pediatric blood pressure hint.
		assertEquals("ID 7, 22 cm", text(v, R.id.orotrach));
		assertEquals("ID 6, 25 cm", text(v, R.id.nasotrach));
		assertEquals("37 F", text(v, R.id.dltube));
		assertEquals("4.0 (max \u2264 30 mL)", text(v, R.id.lma));
		// Tidal volume is 6 to 8 times the weight: 60 kg gives 360 to 480 mL.
		assertEquals("360.00 - 480.00 mL", text(v, R.id.td));
		assertEquals(View.GONE, v.findViewById(R.id.airwayBloodPressureHintMinSysQuickContainer).getVisibility());

		click(v, R.id.pediatricairwayhints);
		assertEquals(activity.getString(R.string.airwayhints_text_adults),
				Ui.text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), android.R.id.message));
		click(v, R.id.airwaychecklist);
		assertEquals(activity.getString(R.string.checklist),
				Ui.text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), android.R.id.message));

		tab(activity, 0);
		type(v, R.id.age, "5");
		type(v, R.id.weight, "20");
		tab(activity, 4);
		assertEquals("ID 5.00, 14.00 cm", text(v, R.id.orotrach));
		assertEquals(View.VISIBLE, v.findViewById(R.id.airwayBloodPressureHintMinSysQuickContainer).getVisibility());
		// A width above 0 checks that the hint was actually laid out, not only made visible.
		assertTrue(v.findViewById(R.id.airwayBloodPressureHintMinSysQuick).getWidth() > 0);
		assertEquals(activity.getString(R.string.pediatricBloodpressureHint_1_10_y), text(v, R.id.airwayBloodPressureHintMinSysQuick));

		tab(activity, 0);
		type(v, R.id.age, "14");
		type(v, R.id.height, "150");
		tab(activity, 4);
		select(v, R.id.weightspinner, 1);
		// At age 14 and 150 cm, the second weight choice gives 43.33 kg, and the tidal range again
		// spans about 6 to 8 mL per kg of it.
		assertEquals("43.33 kg", text(v, R.id.weighttocalc));
		assertEquals("259.96 - 346.61 mL", text(v, R.id.td));
	}
}
