/*
 * Sets up the app's one window. After EulaHelper.checkEula it hands itself to the GlobalVars
 * application object, flags a first run and builds seven action-bar tabs, selecting only the one
 * stored last. The options menu leads to settings, dialogs and list tools. Import and export both
 * go through FileListDialog, which calls back onFileChosen(): import starts a ListImportTask, and
 * export opens ExportListDialog, whose callback starts an ExportDatabaseTask. Choosing an active
 * list writes the shared preferences and refreshes a Meds list that is on screen, and the
 * calculator buttons each open their own dialog fragment.
 */
package com.obvozo.aneiv.ng.lite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBar;
import android.text.InputFilter;
import android.text.InputType;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.io.File;

/**
 * The main activity: checks the EULA, then shows the tools as action-bar tabs.
 */
public class AneIVLite extends ProgressActivity {

	/**
	 * The Application cast to GlobalVars and assigned in onCreate(); every menu handler and dialog
	 * callback below reads it, so none of them can run before onCreate() has set it.
	 */
	private GlobalVars globals;
	/**
	 * Tab position restored from pref_activeTab, defaulting to 2; addTab() compares each tab's
	 * position with it.
	 */
	private int activeTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EulaHelper.checkEula(this);
		setContentView(R.layout.main);

		// The cast throws ClassCastException unless the application object is a GlobalVars.
		globals = (GlobalVars) getApplication();
		globals.setContext(this);

		// First run: the Meds tab installs the built-in list
		if (globals.loadRecord(100) == null) {
			globals.getPrefsEditor().putBoolean("installBuiltIn", true).commit();
		}

		// Read before the tabs are added, and only this tab is selected: selecting a tab stores it,
		// and a tab shown and left before its fields are filled would store them empty
		activeTab = globals.getPrefs().getInt("pref_activeTab", 2);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The tag is the tab's position in the full row, as the fragments store it
		addTab(actionBar, R.string.tab_patient, 0, PatientFragment.class);
		addTab(actionBar, R.string.tab_or, 1, OperationFragment.class);
		addTab(actionBar, R.string.tab_meds, 2, MedsFragment.class);
		// Three tabs share MedsFragment, so only their position tags (2, 3 and 5) tell their
		// TabListeners apart.
		addTab(actionBar, R.string.tab_infusions, 3, MedsFragment.class);
		addTab(actionBar, R.string.tab_airway, 4, AirwayFragment.class);
		addTab(actionBar, R.string.tab_favorites, 5, MedsFragment.class);
		addTab(actionBar, R.string.tab_tools, 6, ToolsMenuFragment.class);
	}

	/**
	 * The second argument to ActionBar.addTab() is the selected flag, so only the tab whose
	 * position equals activeTab is selected while adding; the position string becomes the
	 * listener's tag.
	 */
	private <T extends Fragment> void addTab(ActionBar actionBar, int textId, int position, Class<T> fragmentClass) {
		actionBar.addTab(actionBar.newTab().setText(textId)
				.setTabListener(new TabListener<T>(this, String.valueOf(position), fragmentClass)), position == activeTab);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:
			startActivity(new Intent(this, PreferencesActivity.class));
			return true;
		case R.id.menu_about:
			globals.showDialog(getString(R.string.about_title), getString(R.string.about_text), false, true);
			return true;
		case R.id.menu_hidden_drugs:
			// The dialog gets a confirm listener only when the fragment now in fragmentContainer
			// implements HiddenDrugsDialog.ConfirmListener; on other tabs it opens without one.
			HiddenDrugsDialog hiddenDrugs = new HiddenDrugsDialog();
			Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
			if (shown instanceof HiddenDrugsDialog.ConfirmListener) {
				hiddenDrugs.confirmListener = (HiddenDrugsDialog.ConfirmListener) shown;
			}
			hiddenDrugs.show(getSupportFragmentManager(), "HiddenDrugs");
			return true;
		case R.id.menu_export:
			// false opens the browser to pick a directory to export to, and true opens it to pick
			// a file to import.
			showFileList(false);
			return true;
		case R.id.menu_import:
			showFileList(true);
			return true;
		case R.id.menu_download:
			askListId();
			return true;
		case R.id.menu_activate:
			chooseActiveList();
			return true;
		case R.id.menu_database:
			// The reload call runs before the dialog is shown, in the same order as the export
			// path of onFileChosen().
			globals.reloadMedicationsIfNeeded();
			new ShowDatabaseFragment().show(getSupportFragmentManager(), "ShowDatabase");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The View argument is ignored; each of these handlers opens a new dialog fragment under its
	 * own fixed tag.
	 */
	public void showGcs(View view) {
		new GcsFragment().show(getSupportFragmentManager(), "gcs");
	}

	public void showFlacc(View view) {
		new FlaccFragment().show(getSupportFragmentManager(), "flacc");
	}

	public void showApgar(View view) {
		new ApgarFragment().show(getSupportFragmentManager(), "apgar");
	}

	public void showParkland(View view) {
		new ParklandFragment().show(getSupportFragmentManager(), "parkland");
	}

	public void showRespiratory(View view) {
		new RespiratoryFragment().show(getSupportFragmentManager(), "respiratory");
	}

	public void showUnitConversion(View view) {
		new UnitConversionFragment().show(getSupportFragmentManager(), "unitconversion");
	}

	/** Opens the file browser on the external storage: files to import, or a directory to export to. */
	private void showFileList(boolean fileMode) {
		// Both modes start at the external storage root and list .xml files; each shortcut string
		// is a label and an absolute path joined by '#'.
		File start = Environment.getExternalStorageDirectory();
		Bundle arguments = new Bundle();
		arguments.putString("path", start.getAbsolutePath());
		arguments.putString("extension", ".xml");
		arguments.putBoolean("filemode", fileMode);
		FileListDialog fileList = new FileListDialog();
		fileList.setArguments(arguments);
		fileList.setCurrentDirectory(start);
		fileList.addShortcut(getString(R.string.file_list_storage) + "#" + start.getAbsolutePath());
		fileList.addShortcut(getString(R.string.file_list_download) + "#"
				+ new File(start, Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
		fileList.show(getSupportFragmentManager(), "FileList");
	}

	/** Called by FileListDialog: imports the chosen file, or exports the active list into dir. */
	public void onFileChosen(File dir, File file, boolean fileMode) {
		// In file mode only file is used, and a null file does nothing; otherwise only dir is used
		// and file is ignored.
		if (fileMode) {
			if (file != null) {
				ListImportTask importTask = new ListImportTask();
				importTask.setGlobalVars(globals);
				importTask.setContext(this);
				importTask.setUri(Uri.fromFile(file));
				importTask.execute("ImportDB");
			}
			return;
		}
		// Copied into a final local so the anonymous callback below can read it after this method
		// has returned.
		final File directory = dir;
		globals.reloadMedicationsIfNeeded();
		ExportListDialog exportDialog = new ExportListDialog();
		exportDialog.setGlobals(globals);
		// The dialog starts from the stored record of the currently active list id.
		exportDialog.setExportList(globals.loadRecord(globals.getActiveListId()));
		exportDialog.callback = new ExportListDialog.ResultCallback() {
			public void onResult(ListInfo exportList, boolean save) {
				if (save) {
					ExportDatabaseTask exportTask = new ExportDatabaseTask();
					exportTask.setContext(AneIVLite.this);
					exportTask.setGlobals(globals);
					exportTask.setExportList(exportList);
					// The output file is the list name returned by the dialog plus .xml, inside
					// the chosen directory: a list named Ward exported to /sdcard becomes
					// /sdcard/Ward.xml.
					exportTask.setDocumentFile(DocumentFile.fromFile(new File(directory, exportList.getListName() + ".xml")));
					exportTask.execute();
				}
			}
		};
		exportDialog.show(getSupportFragmentManager(), "ExportList");
	}

	/**
	 * Asks for a numeric list id; the nine-character limit keeps any all-digit entry at or below
	 * 999999999, inside int range, before Integer.valueOf parses it.
	 */
	private void askListId() {
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });
		new AlertDialog.Builder(this).setTitle(R.string.download_list_title)
				.setMessage(R.string.download_list_message).setView(input)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// An empty field closes the dialog without downloading anything.
						if (input.length() > 0) {
							globals.importMedicationList(Integer.valueOf(input.getText().toString()));
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/** Stores the chosen list as the active one and refreshes the shown Meds list. */
	private void chooseActiveList() {
		// SparseArray keeps its keys in ascending order and names[] is built in that same index
		// order, so the clicked position maps straight back through valueAt(which).
		final SparseArray<ListInfo> lists = globals.loadLists("0", "listId");
		String[] names = new String[lists.size()];
		for (int i = 0; i < lists.size(); i++) {
			// Each item reads as the list id, a space and the list name, for example "7 Ward".
			names[i] = lists.valueAt(i).getListId() + " " + lists.valueAt(i).getListName();
		}
		new AlertDialog.Builder(this).setTitle(R.string.choose_active_list)
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Both values go into one commit: the id as a String under activeListID,
						// and options_recalcMeds set to true.
						globals.getPrefsEditor()
								.putString("activeListID", String.valueOf(lists.valueAt(which).getListId()))
								.putBoolean("options_recalcMeds", true).commit();
						// Only a MedsFragment that is on screen is told at once; when another tab
						// fills the container, nothing is refreshed here.
						Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
						if (shown instanceof MedsFragment) {
							((MedsFragment) shown).onResult(true);
						}
					}
				}).show();
	}
}
