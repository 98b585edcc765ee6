/*
 * Drives each tool on the Tools tab through Robolectric the way a user would. open() clicks the
 * tool's button and keeps the tool's dialog view in root, and the small helpers read and set views
 * under that root through Ui. Each test keeps one activity, so a tool can be closed and reopened
 * to check that selections, typed values and marked times persist, and pauseAndResume checks that
 * they survive the activity pausing and resuming. Patient values set on the application before a
 * tool opens feed the burns and respiratory results, and scoreBandsFollowTheirCutoffs tests each
 * score band from both sides of its cutoff.
 */
package com.obvozo.aneiv.ng.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Tools tab: each tool opened from its button, driven through its views. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	/**
	 * Shared by all the helpers: activity is made once per test, by open() or by the test itself,
	 * and root always holds the view of the tool opened last.
	 */
	private AneIVLite activity;
	private View root;

	/**
	 * Searches depth-first for the first Button whose text equals text exactly and gives null when
	 * none matches, so open() then fails with a NullPointerException.
	 */
	private static View find(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Starts the app (or reuses it) and clicks the Tools tab's button. */
	private void open(String button, String tag) {
		// The start is skipped when the activity already exists, so a test can set patient values
		// before opening a tool and reopen() keeps the same app state.
		if (activity == null) {
			activity = StartTest.startAccepted();
			Ui.tab(activity, 6);
		}
		find(activity.getWindow().getDecorView(), button).performClick();
		// The click only schedules the dialog's fragment transaction, and idling runs it so the
		// fragment can be found under its tag.
		Ui.idle();
		root = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	/** The user leaves the app and comes back to the open tool. */
	private void pauseAndResume() {
		// Pauses and resumes the same instance without recreating it, so the tests check that the
		// open tool keeps its marks and results across onPause and onResume.
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnResume(activity);
		Ui.idle();
	}

	private void close(String tag) {
		((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).dismiss();
		// Lets the dismissal finish before the next step looks up the tag again.
		Ui.idle();
	}

	private void reopen(String button, String tag) {
		close(tag);
		open(button, tag);
	}

	private void select(int id, int position) {
		Ui.select(root, id, position);
	}

	private void type(int id, String value) {
		Ui.type(root, id, value);
	}

	private String text(int id) {
		return Ui.text(root, id);
	}

	private int colour() {
		// Assumes the result background is a ColorDrawable; any other drawable throws
		// ClassCastException.
		return ((ColorDrawable) root.findViewById(R.id.result_background).getBackground()).getColor();
	}

	private void selectAll(int[] ids, int... positions) {
		// positions must be at least as long as ids, and any extra positions are ignored.
		for (int i = 0; i < ids.length; i++) {
			select(ids[i], positions[i]);
		}
	}

	private ViewGroup marks() {
		return (ViewGroup) root.findViewById(R.id.marked_times);
	}

	private String mark(int i) {
		// Reads the i-th row of the marked-time list; a row hidden with GONE is still a child and
		// still counts.
		return ((TextView) marks().getChildAt(i).findViewById(R.id.RLmarkedTime)).getText().toString();
	}

	/**
	 * Spinner ids in the order in which the score tests give positions;
	 * scoreBandsFollowTheirCutoffs also tells the tools apart by comparing these array references.
	 */
	private static final int[] GCS = { R.id.gcs_eye_opening, R.id.gcs_verbal_response, R.id.gcs_motor_response };
	private static final int[] FLACC = { R.id.flacc_face, R.id.flacc_legs, R.id.flacc_activity, R.id.flacc_cry,
			R.id.flacc_consolability };
	private static final int[] APGAR = { R.id.apgar_complexion, R.id.apgar_puls_rate, R.id.apgar_reflex_grimace,
			R.id.apgar_activity, R.id.apgar_respiratory_effort };

	@Test
	public void gcsScoresMarksAndRemembers() {
		open("Glasgow Coma Scale", "gcs");
		// With no selection made, every spinner sits at position 0, the best answer, which gives
		// 15 and green.
		assertEquals("Adult GCS = 15\nNormal\nE4/V5/M6", text(R.id.result_text));
		assertEquals(Color.GREEN, colour());
		// Positions count down from the top score, so 3, 4 and 5 are the last entries of E, V and
		// M, each worth 1, for a total of 3.
		selectAll(GCS, 3, 4, 5);
		assertEquals("Adult GCS = 3\nSevere\nE1/V1/M1", text(R.id.result_text));
		assertEquals(Color.RED, colour());
		root.findViewById(R.id.gcs_mark_time).performClick();
		// Only the end of the row is compared, so its leading part is not checked.
		assertTrue(mark(0).endsWith(" E1/V1/M1=3"));

		reopen("Glasgow Coma Scale", "gcs");
		// Reopening builds a new dialog, so position 5 coming back shows that the earlier
		// selection is restored into it.
		assertEquals(5, ((Spinner) root.findViewById(R.id.gcs_motor_response)).getSelectedItemPosition());
		assertTrue(mark(0).endsWith("=3"));
		pauseAndResume();
		// The one mark survives pause and resume; clicking the row's second child then hides the
		// row at once, and the empty list after reopening shows the mark is gone for good.
		assertEquals(1, marks().getChildCount());
		((ViewGroup) marks().getChildAt(0)).getChildAt(1).performClick();
		assertEquals(View.GONE, marks().getChildAt(0).getVisibility());
		reopen("Glasgow Coma Scale", "gcs");
		assertEquals(0, marks().getChildCount());

		// The arrays follow the patient's age
		((GlobalVars) activity.getApplication()).getPatient().setAge(1);
		// Reopening fills the spinners for age 1, whose first entries differ from the adult ones.
		reopen("Glasgow Coma Scale", "gcs");
		assertEquals("Moves spontaneously", ((Spinner) root.findViewById(R.id.gcs_motor_response)).getItemAtPosition(0));
		assertEquals("Coos and babbles", ((Spinner) root.findViewById(R.id.gcs_verbal_response)).getItemAtPosition(0));
	}

	@Test
	public void flaccScoresAndMarks() {
		open("FLACC", "flacc");
		assertEquals("FLACC\nRelaxed and comfortable\n0", text(R.id.result_text));
		// Here the positions are the points: 2+2+1+2+0 = 7.
		selectAll(FLACC, 2, 2, 1, 2, 0);
		assertEquals("FLACC\nSevere pain or discomfort\n7", text(R.id.result_text));
		root.findViewById(R.id.flacc_mark_time).performClick();
		// The mark is read only after reopening, which shows it outlives the dialog.
		reopen("FLACC", "flacc");
		assertTrue(mark(0).endsWith(" FLACC = 7"));
		pauseAndResume();
		assertEquals(1, marks().getChildCount());
		assertEquals("FLACC\nSevere pain or discomfort\n7", text(R.id.result_text));
	}

	@Test
	public void apgarScoresAndMarks() {
		open("APGAR", "apgar");
		assertEquals("APGAR = 10", text(R.id.result_text));
		// Each position takes points off 2: 2+1+2+0+1 = 6.
		selectAll(APGAR, 0, 1, 0, 2, 1);
		assertEquals("APGAR = 6", text(R.id.result_text));
		root.findViewById(R.id.apgar_mark_time).performClick();
		reopen("APGAR", "apgar");
		assertTrue(mark(0).endsWith(" APGAR = 6"));
		pauseAndResume();
		assertEquals(1, marks().getChildCount());
		assertEquals("APGAR = 6", text(R.id.result_text));
	}

	@Test
	public void burnsGiveParklandMaintenanceAndGalveston() {
		// The activity is started here rather than in open() so the patient below is set before
		// the burns tool opens; open() then reuses this activity.
		activity = StartTest.startAccepted();
		Ui.tab(activity, 6);
		GlobalVars globals = (GlobalVars) activity.getApplication();
		Patient patient = globals.getPatient();
		patient.setAge(3);
		patient.setHeight(95.0);
		patient.setWeightInput(15.0);
		// Expected strings go through the app's own NumberFormat, so they match whatever number
		// formatting it uses.
		NumberFormat nf = globals.getNumberFormat();
		open("Burns", "parkland");
		type(R.id.burns_burn_percent, "20");
		type(R.id.burns_time_since_burn, "2");
		type(R.id.burns_fluid_adm, "100");
		select(R.id.parkland_ml_per_kilo, 1);
		// 15 kg x 3 mL/kg x 20 % = 900 mL: 450 - 100 over the 6 hours left, 450 over 16 hours
		assertEquals(nf.format(900) + " mL", text(R.id.parklandresult_total));
		assertEquals("First " + nf.format(6) + " hours", text(R.id.parklandresult_firsteight_text));
		// 350 / 6 is about 58.3 mL/h.
		assertEquals(nf.format(350 / 6.0) + " mL/h (=total " + nf.format(350) + " mL)", text(R.id.parklandresult_firsteight));
		assertEquals(nf.format(450 / 16.0) + " mL/h (=total " + nf.format(450) + " mL)", text(R.id.parklandresult_nextsixteen));
		// 1000 + 5 x 50 = 1250 mL a day
		assertEquals(nf.format(1250 / 24.0) + " mL/h", text(R.id.parklandresult_maintenace_fluid_children_parkland));
		// BSA is taken from the patient object, so the Galveston values are checked against the
		// app's own figure rather than a fixed number.
		double bsa = patient.getBsa();
		assertEquals(nf.format(3000 * bsa) + " mL", text(R.id.galvestonresult_total));
		assertEquals(nf.format(2000 * bsa / 24) + " mL/h", text(R.id.galvestonresult_maintenace_fluid_children_galveston));
		// 8 hours or more leave no time in the first window: flagged and counted as 0
		type(R.id.burns_time_since_burn, "10");
		assertEquals("Must be less than 8 hours", ((EditText) root.findViewById(R.id.burns_time_since_burn)).getError().toString());
		// Once the typed time is rejected, both labels fall back to the full 8 hours.
		assertEquals("First " + nf.format(8) + " hours", text(R.id.parklandresult_firsteight_text));
		assertEquals("First " + nf.format(8) + " hours", text(R.id.galvestonresult_firsteight_text));
		// Position 1 of the weight spinner switches the calculation to the patient's estimated
		// weight.
		select(R.id.weightspinner, 1);
		assertEquals(nf.format(patient.getEstimatedWeight()) + " kg", text(R.id.weighttocalc));
	}

	@Test
	public void respiratoryGivesGradientsContentsAndOutput() {
		open("Respiratory", "respiratory");
		String[] inputs = { "37", "0", "21", "40", "0.8", "90", "98", "75", "40", "15", "250" };
		int[] fields = { R.id.tool_respiratory_temp, R.id.tool_respiratory_elevation, R.id.tool_respiratory_io2,
				R.id.tool_respiratory_pco2, R.id.tool_respiratory_respq, R.id.tool_respiratory_pao2,
				R.id.tool_respiratory_sao2, R.id.tool_respiratory_svo2, R.id.tool_respiratory_pvo2,
				R.id.tool_respiratory_hb_concentration, R.id.tool_respiratory_02consumption };
		// The spinners are set before typing, so every value typed below is read under these five
		// selections.
		selectAll(new int[] { R.id.pco2_spinner, R.id.pao2_spinner, R.id.pvo2_spinner,
				R.id.tool_respiratory_expected_aag_result, R.id.tool_respiratory_measured_aag_result }, 3, 3, 3, 3, 3);
		// inputs and fields pair up by index.
		for (int i = 0; i < fields.length; i++) {
			type(fields[i], inputs[i]);
		}
		// age 55: 2.5 + 0.21 x 55; 713 x 0.21 - 40 / 0.8 + 40 x 0.21 x 0.2 / 0.8 - 90
		assertEquals("14.05", text(R.id.tool_respiratory_expected_aag));
		assertEquals("11.83", text(R.id.tool_respiratory_measured_aag));
		assertEquals("199.77", text(R.id.tool_respiratory_measured_cao2));
		assertEquals("151.99", text(R.id.tool_respiratory_measured_cvo2));
		// 5.23 is 250 / (199.77 - 151.99), the typed consumption over the difference between the
		// two contents.
		assertEquals("5.23", text(R.id.tool_respiratory_cardiacoutput_result));

		reopen("Respiratory", "respiratory");
		NumberFormat nf = ((GlobalVars) activity.getApplication()).getNumberFormat();
		// Reopened fields show the kept inputs in the app's number format, so each input is
		// compared in its formatted form rather than as the typed string.
		for (int i = 0; i < fields.length; i++) {
			assertEquals(nf.format(Double.parseDouble(inputs[i])), text(fields[i]));
		}
		assertEquals("5.23", text(R.id.tool_respiratory_cardiacoutput_result));
		// 10000 ft = 3048 m
		select(R.id.tool_respiratory_gardient_elevation_spinner, 2);
		type(R.id.tool_respiratory_elevation, "10000");
		assertEquals("-44.51", text(R.id.tool_respiratory_measured_aag));
		// 1.5 km = 1500 m
		select(R.id.tool_respiratory_gardient_elevation_spinner, 1);
		type(R.id.tool_respiratory_elevation, "1.5");
		assertEquals("-18.95", text(R.id.tool_respiratory_measured_aag));
		// A changed patient reaches the expected gradient: age 40 gives 2.5 + 8.4
		((GlobalVars) activity.getApplication()).getPatient().setAge(40);
		((RespiratoryFragment) activity.getSupportFragmentManager().findFragmentByTag("respiratory")).onUpdateFinished(true);
		// onUpdateFinished is called by hand to push the age change into the open fragment: 2.5 +
		// 0.21 x 40 = 10.90.
		assertEquals("10.90", text(R.id.tool_respiratory_expected_aag));
	}

	@Test
	public void unitConversionTablesAllTenUnits() {
		open("Pressure units", "unitconversion");
		select(R.id.convertFromUnit, 2);
		type(R.id.baseNumber, "1,5");
		TableLayout table = (TableLayout) root.findViewById(R.id.conversionTableLayout);
		assertEquals(10, table.getChildCount());
		// Row 5 must read mmHG, spelt as the app shows it, and its value carries ten decimal
		// places.
		TableRow mmHg = (TableRow) table.getChildAt(5);
		assertEquals("mmHG", ((TextView) mmHg.getChildAt(0)).getText().toString());
		assertEquals(new DecimalFormat("#0.0000000000").format(150000 / 133.3224),
				((TextView) mmHg.getChildAt(1)).getText().toString());
		// The view made again lists each unit once
		DialogFragment tool = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("unitconversion");
		// Detaching and attaching makes the fragment build its view again; a table filled again
		// without being cleared would hold 20 rows instead of 10.
		activity.getSupportFragmentManager().beginTransaction().detach(tool).commitNow();
		activity.getSupportFragmentManager().beginTransaction().attach(tool).commitNow();
		assertEquals(10, ((TableLayout) tool.getView().findViewById(R.id.conversionTableLayout)).getChildCount());
	}

	@Test
	public void scoreBandsFollowTheirCutoffs() {
		// tool, positions, text shown, colour; GCS cutoffs 8/12/14, FLACC 0/3/6, APGAR 3/6
		Object[][] cases = {
				{ GCS, new int[] { 3, 3, 1 }, "GCS = 8\nSevere", Color.RED },
				{ GCS, new int[] { 2, 3, 1 }, "GCS = 9\nModerate", Color.MAGENTA },
				{ GCS, new int[] { 0, 2, 1 }, "GCS = 12\nModerate", Color.MAGENTA },
				{ GCS, new int[] { 0, 1, 1 }, "GCS = 13\nMild", Color.YELLOW },
				{ GCS, new int[] { 0, 0, 1 }, "GCS = 14\nMild", Color.YELLOW },
				{ FLACC, new int[] { 1, 0, 0, 0, 0 }, "Mild discomfort\n1", Color.YELLOW },
				{ FLACC, new int[] { 1, 1, 1, 0, 0 }, "Mild discomfort\n3", Color.YELLOW },
				{ FLACC, new int[] { 2, 2, 0, 0, 0 }, "Moderate pain\n4", Color.MAGENTA },
				{ FLACC, new int[] { 2, 2, 2, 0, 0 }, "Moderate pain\n6", Color.MAGENTA },
				{ APGAR, new int[] { 2, 2, 1, 2, 0 }, "APGAR = 3", Color.RED },
				{ APGAR, new int[] { 2, 2, 0, 2, 0 }, "APGAR = 4", Color.YELLOW },
				{ APGAR, new int[] { 0, 0, 1, 0, 2 }, "APGAR = 7", Color.GREEN } };
		// GCS positions take points off 4, 5 and 6, so {3,3,1} gives 1+2+5 = 8 and {0,0,1} gives
		// 4+5+5 = 14, while APGAR {2,2,1,2,0} gives 0+0+1+0+2 = 3. Each pair of cases sits on the
		// two sides of one cutoff.
		activity = StartTest.startAccepted();
		Ui.tab(activity, 6);
		// One activity serves all the cases, and close() after each case lets the next open() find
		// a new dialog under the tag.
		for (Object[] c : cases) {
			// The tool is told apart by array identity, which works because the cases hold the
			// very GCS and FLACC arrays.
			String tag = c[0] == GCS ? "gcs" : c[0] == FLACC ? "flacc" : "apgar";
			// Uppercasing the tag gives the FLACC and APGAR button texts, while GCS needs its full
			// name.
			open(c[0] == GCS ? "Glasgow Coma Scale" : tag.toUpperCase(), tag);
			selectAll((int[]) c[0], (int[]) c[1]);
			// contains() is used because the result text carries more around the label, as the
			// Adult prefix and the E/V/M line in the first test show.
			assertTrue(text(R.id.result_text), text(R.id.result_text).contains((String) c[2]));
			// The colour is stored as an Object, so it is unboxed through Integer before the
			// comparison.
			assertEquals((String) c[2], (int) (Integer) c[3], colour());
			close(tag);
		}
	}
}
