/*
 * Drives the main activity's options menu to export, import, send, download, activate and inspect
 * medication lists, using the browser, export and detail dialogs as a user would. External storage
 * is pointed at a temporary folder before the activity starts, so the file browser opens there and
 * shows the files the helpers write. Each click helper idles the main looper so posted work lands
 * before the next lookup. Dialogs are found either as the latest AlertDialog or as DialogFragments
 * by tag.
 */
package com.obvozo.aneiv.ng.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ListServer;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AneIVLite activity;
	private GlobalVars app;
	private String builtIn;

	@Before
	public void setUp() {
		// This must run before the activity starts, or the browser would list another folder.
		ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath());
		activity = StartTest.startAccepted();
		app = (GlobalVars) activity.getApplication();
		builtIn = ListImportTest.builtInXml(app);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Dialog menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
		// This is only meaningful for menu items that open an AlertDialog; fragment dialogs are
		// fetched with dialogOf.
		return ShadowAlertDialog.getLatestDialog();
	}

	private Dialog dialogOf(String tag) {
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private View row(Dialog browser, String name) {
		ViewGroup rows = (ViewGroup) browser.findViewById(R.id.file_list);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Each browser row carries its File as its tag, which is how rows are matched by file
			// name.
			if (((File) rows.getChildAt(i).getTag()).getName().equals(name)) {
				return rows.getChildAt(i);
			}
		}
		fail("no row " + name);
		return null;
	}

	private void choose(Dialog browser, String name) {
		row(browser, name).performClick();
	}

	private void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	private void write(File dir, String name, int listId) throws Exception {
		Files.write(new File(dir, name).toPath(), builtIn.replace("<list_id>100</list_id>", "<list_id>" + listId + "</list_id>")
				.getBytes(StandardCharsets.UTF_8));
	}

	private String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder all = new StringBuilder();
		// The loop condition also guards the cast, so a view that is neither a TextView nor a
		// ViewGroup adds nothing.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return all.toString();
	}

	private void importFile(String name) {
		menu(R.id.menu_import);
		Dialog browser = dialogOf("FileList");
		choose(browser, name);
		click(browser, R.id.ok);
	}

	/**
	 * Passing null leaves the browser in its starting folder; the export dialog is returned so
	 * callers can tell whether it stayed open.
	 */
	private Dialog export(String dirName, String listId) {
		menu(R.id.menu_export);
		Dialog browser = dialogOf("FileList");
		if (dirName != null) {
			choose(browser, dirName);
		}
		click(browser, R.id.ok);
		Dialog export = dialogOf("ExportList");
		((EditText) export.findViewById(R.id.list_id)).setText(listId);
		click(export, R.id.ok);
		return export;
	}

	@Test
	public void exportWritesTheListIntoTheChosenDirectory() throws Exception {
		File dir = tmp.newFolder("exports");
		// A null update field on Propofol, together with recalculation switched on, must not stop
		// the export.
		app.getDbHelper().getWritableDatabase().execSQL("UPDATE medications SET medUpdated = NULL WHERE medId = 101");
		app.getPrefsEditor().putBoolean("options_recalcMeds", true).commit();
		Dialog export = export("exports", "12345");
		EditText listId = (EditText) export.findViewById(R.id.list_id);
		// 12345 is refused with an error naming the 100000 limit and the dialog stays open, and a
		// leading zero or an eleven-digit id is refused the same way.
		assertTrue(listId.getError().toString().contains("100000"));
		assertTrue(export.isShowing());
		for (String refused : new String[] { "012345", "99999999999" }) {
			listId.setText(refused);
			click(export, R.id.ok);
			assertTrue(refused, export.isShowing());
		}

		listId.setText("123456");
		((EditText) export.findViewById(R.id.list_name)).setText("Mine");
		((EditText) export.findViewById(R.id.list_description)).setText("Mine & <yours>");
		click(export, R.id.ok);
		String xml = new String(Files.readAllBytes(new File(dir, "Mine.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<id>123456</id>\n        <name>Mine</name>"));
		// Category names are URL-encoded in the file, and the import below decodes them, while the
		// description with & and angle brackets comes back unchanged.
		assertTrue(xml.contains("<listId>123456</listId>\n            <catId>3</catId>\n            <catName>Muscle%20relaxants</catName>"));
		assertEquals(13, xml.split("<medName>").length - 1);
		assertTrue(xml.contains("<medName>Propofol</medName>"));
		assertTrue(xml.trim().endsWith("</medications>\n</resources>"));
		assertEquals("0", ListImportTest.importXml(app, activity, xml));
		assertEquals("Mine & <yours>", app.loadRecord(123456).getDescription());
		assertEquals("Muscle relaxants", app.getDbHelper().getCategory(3, 123456).getName());
	}

	@Test
	public void importFromAnExportedFileStoresTheListOrRefusesALowId() throws Exception {
		// With no name typed, the export goes to the browser's starting folder as NA.xml, and the
		// list takes the name "NA".
		export(null, "123456");
		write(tmp.newFolder("Download"), "low.xml", 99999);
		importFile("NA.xml");
		assertEquals("NA", app.loadRecord(123456).getListName());
		assertEquals(6, app.getDbHelper().getCategories(123456).size());
		assertEquals(13, app.getDbHelper().getMedications("123456", app.getResources()).size());
		// Importing does not activate the list; a toast asks the user to do so.
		assertEquals(activity.getString(R.string.activate_list), ShadowToast.getTextOfLatestToast());

		menu(R.id.menu_import);
		Dialog browser = dialogOf("FileList");
		Spinner places = (Spinner) browser.findViewById(R.id.file_list_shortcuts);
		assertEquals("Download", places.getItemAtPosition(1));
		places.setSelection(1);
		idle();
		choose(browser, "low.xml");
		click(browser, R.id.ok);
		assertNull(app.loadRecord(99999));
		// An id below 100000 is refused on import just as on export.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("below 100000"));

		write(tmp.getRoot(), "other.xml", 345678);
		menu(R.id.menu_import);
		browser = dialogOf("FileList");
		choose(browser, "other.xml");
		((Spinner) browser.findViewById(R.id.file_list_shortcuts)).setSelection(1);
		idle();
		click(browser, R.id.ok);
		assertNull(app.loadRecord(345678));
	}

	@Test
	public void longPressingAFileOffersToSendIt() throws Exception {
		write(tmp.getRoot(), "mine.xml", 123456);
		menu(R.id.menu_import);
		row(dialogOf("FileList"), "mine.xml").performLongClick();
		idle();
		AlertDialog fileMenu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the long-press menu sends the file through a chooser wrapping ACTION_SEND,
		// with a content URI, a read grant and the file's exact bytes.
		shadowOf(fileMenu).clickOnItem(1);
		idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals(new String(Files.readAllBytes(new File(tmp.getRoot(), "mine.xml").toPath()), StandardCharsets.UTF_8),
				new Scanner(activity.getContentResolver().openInputStream(stream), "UTF-8").useDelimiter("\\A").next());
	}

	private void download(String listId) {
		AlertDialog ask = (AlertDialog) menu(R.id.menu_download);
		((EditText) shadowOf(ask).getView()).setText(listId);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void downloadFetchesTheListFromTheListServer() throws Exception {
		write(tmp.newFolder("server"), "234567.xml", 234567);
		// Port 0 lets the system pick a free port, which is then written into the list server
		// preference; the finally block stops the server even when an assertion fails.
		HttpServer server = ListServer.start(new File(tmp.getRoot(), "server"), 0);
		try {
			shadowOf(activity).clickMenuItem(R.id.menu_settings);
			PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class,
					shadowOf(activity).getNextStartedActivity()).setup().get();
			((EditTextPreference) settings.findPreference("settings_list_server"))
					.setText("http://127.0.0.1:" + server.getAddress().getPort() + "/");
			download("234567");
			assertEquals("Built-in list", app.loadRecord(234567).getListName());
			assertEquals(13, app.getDbHelper().getMedications("234567", app.getResources()).size());

			download("424242");
			assertNull(app.loadRecord(424242));
			// An id the server lacks stores nothing and shows this toast, spelled as it stands.
			assertEquals("List does not exsists on our servers!", ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void activatingAListMakesTheMedsTabShowIt() throws Exception {
		Files.write(new File(tmp.getRoot(), "mine.xml").toPath(), builtIn.replace("<list_id>100</list_id>", "<list_id>123456</list_id>")
				.replace("<medname>Propofol</medname>", "<medname>Mine</medname>").getBytes(StandardCharsets.UTF_8));
		importFile("mine.xml");
		Ui.tab(activity, 2);
		// Right after the import, the tab still shows Propofol from the active list 100.
		assertTrue(texts(activity.findViewById(R.id.medlist)).contains("\nPropofol \n"));

		AlertDialog lists = (AlertDialog) menu(R.id.menu_activate);
		assertEquals("100 Built-in list", shadowOf(lists).getItems()[0].toString());
		assertEquals("123456 Built-in list", shadowOf(lists).getItems()[1].toString());
		shadowOf(lists).clickOnItem(1);
		idle();
		// Activating stores the id under activeListID and refreshes the medication tab at once, so
		// "Mine", which only the copy contains, appears.
		assertEquals("123456", app.getPrefs().getString("activeListID", ""));
		String shown = texts(activity.findViewById(R.id.medlist));
		assertTrue(shown.contains("Mine"));
		assertFalse(shown.contains("\nPropofol \n"));
	}

	@Test
	public void showDatabaseListsTheDatabaseAndOpensAMedication() {
		menu(R.id.menu_database);
		DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ShowDatabase");
		String all = texts(shown.getView());
		assertTrue(all.contains("Active list name:Built-in list"));
		assertTrue(all.contains("\nID:100\nName:Built-in list"));
		assertTrue(all.contains("Category #3 : Muscle relaxants\n#"));
		assertTrue(all.indexOf("Category #1") < all.indexOf("#101 : Propofol"));

		ViewGroup rows = (ViewGroup) shown.getView().findViewById(R.id.showDatabase);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Clicking the Propofol row opens a DrugInfo fragment that lists each field name above
			// its value.
			if (((TextView) rows.getChildAt(i)).getText().toString().startsWith("#101 ")) {
				rows.getChildAt(i).performClick();
			}
		}
		idle();
		View detail = activity.getSupportFragmentManager().findFragmentByTag("DrugInfo").getView();
		assertNotNull(detail);
		assertTrue(texts(detail).contains("medName\nPropofol\n"));
		assertTrue(texts(detail).contains("medConc\n10"));

		// The user turns the screen off and on again
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		idle();
		// After a pause and resume, the listing must redraw identically and the detail must not
		// gain a second set of rows.
		assertEquals(all, texts(shown.getView()));
		assertEquals(1, texts(detail).split("medName\n").length - 1);
		assertTrue(texts(detail).contains("medName\nPropofol\n"));
	}
}
