/*
 * Robolectric tests of the medication list tabs. Each test first calls open, which stores the
 * list's sort and view preferences, starts the app with the licence already accepted, switches to
 * a tab and returns its root view. Changes go to the database through the app's db helper and are
 * made visible by save, which sets the recalc flag and switches tabs away and back. Later
 * assertions on the same root view therefore see the rebuilt rows. Tests also open the drug, dose,
 * bolus and category dialogs from list rows and check both the updated row and the stored record.
 */
package com.obvozo.aneiv.ng.lite;

import static com.obvozo.aneiv.ng.lite.Ui.click;
import static com.obvozo.aneiv.ng.lite.Ui.dialog;
import static com.obvozo.aneiv.ng.lite.Ui.root;
import static com.obvozo.aneiv.ng.lite.Ui.tab;
import static com.obvozo.aneiv.ng.lite.Ui.text;
import static com.obvozo.aneiv.ng.lite.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MedsTabsTest {

	/**
	 * Set by open; every helper below reads these, so a test must call open before using any of
	 * them.
	 */
	private AneIVLite activity;
	private GlobalVars app;

	private View open(int tab, boolean alphabetically, String viewOption) {
		// The preferences are committed before the activity starts, so the very first build of the
		// list already uses this sort order and view option.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("settings_meds_tab_sort_alphabetically", alphabetically)
				.putString("settings_meds_tab_view_options", viewOption).commit();
		activity = StartTest.startAccepted();
		app = (GlobalVars) activity.getApplication();
		tab(activity, tab);
		return root(activity);
	}

	/** The list row whose drug name is the given one. */
	private View row(View v, String name) {
		LinearLayout list = (LinearLayout) v.findViewById(R.id.medlist);
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			// Category headers have no drugName view and are skipped. The drug name is shown with
			// a trailing blank, hence the appended space. Returns null when no row matches, which
			// tests use to prove a drug is hidden.
			if (child.findViewById(R.id.drugName) != null && text(child, R.id.drugName).equals(name + " ")) {
				return child;
			}
		}
		return null;
	}

	private int rows(View v) {
		return ((ViewGroup) v.findViewById(R.id.medlist)).getChildCount();
	}

	private Medication stored(int medId) {
		// 100 is the same value StartTest passes to loadRecord, whose record is named Built-in
		// list.
		return app.getDbHelper().getMedication(medId, 100, app.getResources(), null);
	}

	/** Hides ketamine as the drug-info dialog's remove box does, then reopens the Meds tab. */
	private void hideKetamine() {
		Medication ketamine = stored(103);
		// A showInList of 0 takes the drug out of the list; save then rebuilds the tab.
		ketamine.setShowInList(0);
		save(ketamine);
	}

	/** Stores the drug and reopens the Meds tab. */
	private void save(Medication medication) {
		app.getDbHelper().replaceMedication(medication, 100, false, null);
		// The recalc flag is committed before the tab switch, so it is already stored when the
		// Meds tab at index 2 is built again.
		app.getPrefsEditor().putBoolean("options_recalcMeds", true).commit();
		tab(activity, 0);
		tab(activity, 2);
	}

	@Test
	public void medsTabInstallsAndListsByCategoryWithDoses() {
		View v = open(2, false, "1");
		// The category view holds 19 rows against the 13 of the alphabetical view, and its first
		// row is a category header.
		assertEquals(6 + 13, rows(v));
		assertEquals("Hypnotics", text(((ViewGroup) v.findViewById(R.id.medlist)).getChildAt(0), R.id.categoryName));
		View propofol = row(v, "Propofol");
		assertEquals("10.00 mg / mL", text(propofol, R.id.drugConcentration));
		assertEquals("\u2193 1.5 mg \u2191 2.5 mg \u2192 0.5 mg", text(propofol, R.id.drugDose));
		assertEquals("A+IV\nTBW\n60.00 kg", text(propofol, R.id.medsTarget));
		// The expected 6.00 matches 1.0 mg/kg times the 60.00 kg target weight divided by 10.00
		// mg/mL.
		assertEquals("1.0", text(propofol, R.id.bolusDoseKg_0));
		assertEquals("6.00", text(propofol, R.id.bolusDose_0));
		assertEquals("18.00!?", text(propofol, R.id.bolusDose_4));
		assertEquals("0.02", text(row(v, "Atropine"), R.id.bolusDoseKg_4));

		// hideKetamine rebuilds the list inside the same root view, so v still finds the current
		// rows.
		hideKetamine();
		assertNull(row(v, "Ketamine"));
	}

	@Test
	public void alphabeticalListHasASideIndexThatScrolls() {
		View v = open(2, true, "1");
		assertEquals(13, rows(v));
		LinearLayout index = (LinearLayout) v.findViewById(R.id.side_index);
		// The side index holds eleven letter views; clicking the fourth, K, must scroll the list
		// so Ketamine's row sits at the top.
		assertEquals(11, index.getChildCount());
		TextView letter = (TextView) index.getChildAt(3);
		assertEquals("K", letter.getText().toString());
		letter.performClick();
		Ui.idle();
		View ketamine = row(v, "Ketamine");
		// A top above 0 keeps the scroll check from passing trivially at position 0.
		assertTrue(ketamine.getTop() > 0);
		assertEquals(ketamine.getTop(), v.findViewById(R.id.scrollview_medlist).getScrollY());

		Medication intramuscular = stored(103);
		intramuscular.setRoute("3");
		save(intramuscular);
		// The list is rebuilt after the route change, so the scroll is reset to 0 before clicking
		// K again; the index must still target the row's new position.
		v.findViewById(R.id.scrollview_medlist).scrollTo(0, 0);
		((LinearLayout) v.findViewById(R.id.side_index)).getChildAt(3).performClick();
		Ui.idle();
		assertEquals(row(v, "Ketamine").getTop(), v.findViewById(R.id.scrollview_medlist).getScrollY());
	}

	@Test
	public void infusionsTabShowsTheDoseRateOfATypedRate() {
		View v = open(3, false, "0");
		// Under view option 0 the infusions tab shows four rows. Typing a rate updates the row's
		// result text and also stores the rate on record 201.
		assertEquals(3 + 1, rows(v));
		View propofol = row(v, "Propofol infusion");
		type(propofol, R.id.InfRate, "10");
		assertEquals("1.67", text(propofol, R.id.InfRateResult));
		assertEquals("mg/kg/h", text(propofol, R.id.InfRateResultTxt));
		assertEquals("mg/kg/h", text(propofol, R.id.bolusDoseKg_legend));
		assertEquals(10.0, stored(201).getInfRate(), 0);
	}

	@Test
	public void favoritesListFlaggedAndDrugInfoUpdatesTheRow() {
		View v = open(5, false, "1");
		assertNotNull(row(v, "Propofol"));
		assertNotNull(row(v, "Fentanyl"));
		// The favorites tab at index 5 lists only favorite drugs, so Ketamine is absent.
		assertNull(row(v, "Ketamine"));

		View fentanyl = row(v, "Fentanyl");
		fentanyl.performClick();
		View info = dialog(activity, "tt");
		assertEquals("Fentanyl 50.00 mcg / mL", text(info, android.R.id.title));
		type(info, R.id.drug_concentration, "100");
		// Toggling the favorite off and confirming hides the row in place instead of removing it,
		// and the new concentration is already drawn on that row.
		click(info, R.id.toggleFav);
		click(info, R.id.ok);
		assertEquals("100.00 mcg / mL", text(fentanyl, R.id.drugConcentration));
		assertEquals(View.GONE, fentanyl.getVisibility());
		assertFalse(stored(104).isFavorite());
	}

	@Test
	public void targetTextOpensTheDoseTable() {
		View v = open(2, false, "1");
		click(row(v, "Propofol"), R.id.medsTarget);
		View doses = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		TableLayout table = (TableLayout) doses.findViewById(R.id.showMedDosesTable);
		// One header row plus three dose rows.
		assertEquals(1 + 3, table.getChildCount());
		assertEquals("90.00 mg", text(table.getChildAt(1), R.id.tableRow_MedsDialog_dose));
		assertEquals("15.00 mL", text(table.getChildAt(3), R.id.tableRow_MedsDialog_ml));

		Medication infusion = stored(201);
		infusion.setArrayField(15, "500#0#0#0", false);
		save(infusion);
		click(row(v, "Propofol infusion"), R.id.medsTarget);
		table = (TableLayout) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.showMedDosesTable);
		View capped = table.getChildAt(table.getChildCount() - 1);
		// 8.33 is the 500 mg dose spread over the 60 kg weight.
		assertEquals("8.33", text(capped, R.id.tableRow_MedsDialog_concKg));
		assertEquals("500.00 mg", text(capped, R.id.tableRow_MedsDialog_dose));
	}

	@Test
	public void bolusTableOpensTheDoseEditor() {
		View v = open(2, false, "1");
		View propofol = row(v, "Propofol");
		click(propofol, R.id.viewBolusDoses);
		View editor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// A comma decimal is accepted and stored as 0.5. The emptied second field comes back as
		// 0.0 at the head of a list in ascending order.
		type(editor, R.id.modifyBolusDose_0, "0,5");
		type(editor, R.id.modifyBolusDose_1, "");
		click(editor, R.id.ok);
		assertEquals("0.0;0.5;2.0;2.5;3.0;", stored(101).getBolusDoses());
		assertEquals("0.5", text(propofol, R.id.bolusDoseKg_1));
	}

	@Test
	public void categoryHeaderOpensTheCategoryEditor() {
		View v = open(2, false, "1");
		View header = ((ViewGroup) v.findViewById(R.id.medlist)).getChildAt(0);
		header.performClick();
		View editor = dialog(activity, "tt");
		type(editor, R.id.name, "Induction");
		// Resetting the description after a rename still gives Induction agents. On the reopened
		// editor, reset_name restores Hypnotics even though Induction was stored.
		click(editor, R.id.reset_description);
		assertEquals("Induction agents", text(editor, R.id.description));
		click(editor, R.id.ok);
		assertEquals("Induction", text(header, R.id.categoryName));
		assertEquals("Induction", app.getDbHelper().getCategory(1, 100).getName());

		header.performClick();
		editor = dialog(activity, "tt");
		click(editor, R.id.reset_name);
		assertEquals("Hypnotics", text(editor, R.id.name));
	}

	@Test
	public void openDialogsCloseWhenTheScreenIsRecreated() {
		open(2, false, "1");
		// A second activity is built on the preferences open stored. On it, each dialog is opened,
		// the screen is recreated, and the tagged fragment must be gone afterwards.
		ActivityController<AneIVLite> screen = Robolectric.buildActivity(AneIVLite.class).setup();
		((ViewGroup) root(screen.get()).findViewById(R.id.medlist)).getChildAt(0).performClick();
		screen.recreate();
		Ui.idle();
		assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("tt"));

		row(root(screen.get()), "Propofol").performClick();
		screen.recreate();
		Ui.idle();
		assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("tt"));

		click(row(root(screen.get()), "Propofol"), R.id.viewBolusDoses);
		screen.recreate();
		Ui.idle();
		assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("Balle"));
	}

	@Test
	public void hiddenDrugsMenuShowsHiddenOnesAgain() {
		View v = open(2, false, "1");
		hideKetamine();
		// The menu item opens a dialog that lists only hidden drugs. Checking a drug's box and
		// confirming puts it back, which restores the full row count.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_hidden_drugs));
		View hidden = dialog(activity, "HiddenDrugs");
		LinearLayout drugs = (LinearLayout) hidden.findViewById(R.id.hiddenDrugsContainer);
		assertEquals(1, drugs.getChildCount());
		assertEquals("Ketamine", text(drugs, R.id.drugName));
		((CheckBox) drugs.findViewById(R.id.hiddenStatus)).setChecked(true);
		click(hidden, R.id.ok);
		assertNotNull(row(v, "Ketamine"));
		assertEquals(6 + 13, rows(v));
	}
}
