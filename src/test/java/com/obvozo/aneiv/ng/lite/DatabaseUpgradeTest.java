/*
 * Hand-builds a version-1 database file with the old flat schema, one category and one medication
 * whose per-group arrays hold three entries, then starts the app so its database helper upgrades
 * that file. The checks confirm that the schema reaches version 4 and that the old rows now belong
 * to list 100. Each three-entry array also gains a fourth "0" entry.
 */
package com.obvozo.aneiv.ng.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

	@Test
	public void versionOneDatabaseIsUpgradedIntoListHundred() {
		// The file sits at the path the helper opens, and it is written before the app starts, so
		// an upgrade runs instead of a fresh creation.
		File file = RuntimeEnvironment.getApplication().getDatabasePath("aneivMeds.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE medications (catId INTEGER, medId INTEGER PRIMARY KEY, medName STRING,"
				+ " medConc REAL, medConctype INTEGER, minArray STRING, maxArray STRING, stepArray STRING,"
				+ " medType INTEGER, medRoute INTEGER, medDisplay INTEGER, medDescriptions STRING,"
				+ " medReferences STRING, medCreated STRING, medUpdated STRING, maxTotalArray STRING,"
				+ " maxTotalArrayUnit STRING, drugOriginalConc REAL, drugOriginalConcType INTEGER,"
				+ " OriginalMin STRING, OriginalMax STRING, OriginalStep STRING, drugOriginalType INTEGER,"
				+ " drugOriginalDisplay INTEGER, drugOriginalMaxDose STRING, drugOriginalMaxDoseUnit STRING,"
				+ " weightToUseAdult INTEGER, weightToUseChildren INTEGER, weightToUseInfant INTEGER,"
				+ " weightToUsePremature INTEGER, userComment STRING, drugIsFavorite INTEGER,"
				+ " drugIsInfusion INTEGER, drugInfRate REAL, drugShowBolusDoses INTEGER, drugBolusDoses STRING)");
		old.execSQL("CREATE TABLE categories (catId INTEGER PRIMARY KEY, catName STRING, catDescription STRING)");
		old.execSQL("CREATE TABLE lists (listId INTEGER PRIMARY KEY, listName STRING, listDescription STRING,"
				+ " listCreated STRING, listString STRING)");
		old.execSQL("INSERT INTO categories VALUES (?, ?, ?)", new Object[] { 1, "Hypnotics", "Induction agents" });
		old.execSQL("INSERT INTO medications VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
				+ " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { 1, 7, "Propofol", 10, 1, "1.5#2.5#2.5",
				"2.5#3.5#4", "0.5#0.5#0.5", 1, 0, 0, "Induction", "Textbook", "2010", "2010", "0#0#0", "0#0#0", 10, 1,
				"1.5#2.5#2.5", "2.5#3.5#4", "0.5#0.5#0.5", 1, 0, "0#0#0", "0#0#0", 0, 0, 0, 0, "", 1, 0, 0, 1,
				"1;2;0;0;0" });
		// Recording version 1 in the file is what makes the helper run its upgrade steps on the
		// next open.
		old.setVersion(1);
		old.close();

		GlobalVars app = (GlobalVars) StartTest.startAccepted().getApplication();
		MedicationDatabase db = app.getDbHelper();
		assertEquals(4, db.getReadableDatabase().getVersion());
		assertNotNull(db.getList(100));
		assertEquals("Hypnotics", db.getCategory(1, 100).getOriginalName());
		ArrayList<Medication> meds = db.getMedications("100", app.getResources());
		// One medication instead of the 13 of the built-in list shows that the helper kept the old
		// rows rather than seeding the list anew.
		assertEquals(1, meds.size());
		assertEquals("Propofol", meds.get(0).getOriginalName());
		assertEquals("1.5#2.5#2.5#0", meds.get(0).getMinArray());
		assertEquals("0#0#0#0", meds.get(0).getMaxTotalArrayUnit());
		assertEquals(1, meds.get(0).getShowInList());
	}
}
