/*
 * Imports list XML straight through ListImportTask and checks the status string it returns; the
 * other test classes reuse builtInXml and importXml.
 */
package com.obvozo.aneiv.ng.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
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
		// The "\\A" delimiter turns the whole raw resource into a single token.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	/** Imports a list from a stream, as a file import hands it on; returns the status. */
	static String importXml(GlobalVars app, AneIVLite activity, String xml) throws Exception {
		ListImportTask task = new ListImportTask();
		task.setGlobalVars(app);
		task.setContext(activity);
		task.setInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		task.execute("ImportDB");
		// get blocks until the background work returns its status, and idling the main looper
		// afterwards lets the task's main-thread work finish before the caller reads the database.
		String status = (String) task.get();
		shadowOf(Looper.getMainLooper()).idle();
		return status;
	}

	@Test
	public void badListsAreRefusedWithTheirStatus() throws Exception {
		String xml = builtInXml(app);
		String noMedications = xml.replace("<list_id>100</list_id>", "<list_id>200000</list_id>")
				.replaceAll("(?s)<medication>.*</medication>", "");
		assertEquals("800", importXml(app, activity, noMedications));
		assertNull(app.loadRecord(200000));

		// The unchanged list 100 already exists, so importing it again is refused with "2100".
		assertEquals("2100", importXml(app, activity, xml));
	}
}
