package com.obvozo.aneiv.ng.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListImportTest {

	private AneIVLite activity;
	private GlobalVars app;

	@Before
	public void setUp() {
		activity = StartTest.startAccepted();
		app = (GlobalVars) activity.getApplication();
	}

	static String builtInXml(GlobalVars app) {
		InputStream in = app.getResources().openRawResource(R.raw.meds);
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	private Medication find(ArrayList<Medication> meds, int medId) {
		for (Medication m : meds) {
			if (m.getMedId() == medId) {
				return m;
			}
		}
		return null;
	}

	/** Imports a list from a stream, as a file import hands it on; returns the status. */
	static String importXml(GlobalVars app, AneIVLite activity, String xml) throws Exception {
		ListImportTask task = new ListImportTask();
		task.setGlobalVars(app);
		task.setContext(activity);
		task.setInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		task.execute("ImportDB");
		String status = (String) task.get();
		shadowOf(Looper.getMainLooper()).idle();
		return status;
	}

	@Test
	public void builtInListIsStoredFromTheRawFile() {
		app.installBuiltInMedications();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Built-in list", app.loadRecord(100).getListName());
		HashMap<Integer, Category> categories = app.getDbHelper().getCategories(100);
		assertEquals(6, categories.size());
		assertEquals("Muscle relaxants", categories.get(3).getName());

		ArrayList<Medication> meds = app.getDbHelper().getMedications("100", app.getResources());
		assertEquals(13, meds.size());
		Medication mannitol = find(meds, 106);
		assertEquals("Mannitol", mannitol.getName());
		assertEquals(150.0, mannitol.getMedConc(), 0);
		Medication propofol = find(meds, 101);
		assertEquals("1.5#2.5#2.5#0", propofol.getMinArray());
		assertEquals(2.5f, propofol.getMaxValue(55), 0);
		assertEquals("1.0;1.5;2.0;2.5;3.0;", propofol.getBolusDoses());
		assertTrue(find(meds, 202).isInfusion());
	}

	@Test
	public void listFromAStreamIsImported() throws Exception {
		String xml = builtInXml(app).replace("<list_id>100</list_id>", "<list_id>123456</list_id>");
		assertEquals("0", importXml(app, activity, xml));

		assertEquals("Built-in list", app.loadRecord(123456).getListName());
		assertEquals(6, app.getDbHelper().getCategories(123456).size());
		ArrayList<Medication> meds = app.getDbHelper().getMedications("123456", app.getResources());
		assertEquals(13, meds.size());
		assertEquals("Remifentanil", find(meds, 202).getName());
	}

	@Test
	public void badListsAreRefusedWithTheirStatus() throws Exception {
		String xml = builtInXml(app);
		assertEquals("720", importXml(app, activity, xml.replace("<list_id>100</list_id>", "<list_id>99999</list_id>")));
		assertNull(app.loadRecord(99999));

		String noMedications = xml.replace("<list_id>100</list_id>", "<list_id>200000</list_id>")
				.replaceAll("(?s)<medication>.*</medication>", "");
		assertEquals("800", importXml(app, activity, noMedications));
		assertNull(app.loadRecord(200000));

		assertEquals("2100", importXml(app, activity, xml));
	}
}
