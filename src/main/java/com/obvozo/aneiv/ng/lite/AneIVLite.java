package com.obvozo.aneiv.ng.lite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

/**
 * The main activity: checks the EULA, then shows the tools as action-bar tabs.
 */
public class AneIVLite extends ProgressActivity {

	private GlobalVars globals;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EulaHelper.checkEula(this);
		setContentView(R.layout.main);

		globals = (GlobalVars) getApplication();
		globals.setContext(this);

		// First run: the Meds tab installs the built-in list
		if (globals.loadRecord(100) == null) {
			globals.getPrefsEditor().putBoolean("installBuiltIn", true).commit();
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The tag is the tab's position in the full row, as the fragments store it
		addTab(actionBar, R.string.tab_patient, 0, PatientFragment.class);
		addTab(actionBar, R.string.tab_or, 1, OperationFragment.class);
		addTab(actionBar, R.string.tab_airway, 2, AirwayFragment.class);

		int activeTab = globals.getPrefs().getInt("pref_activeTab", 0);
		if (activeTab < actionBar.getTabCount()) {
			actionBar.setSelectedNavigationItem(activeTab);
		}
	}

	private <T extends Fragment> void addTab(ActionBar actionBar, int textId, int position, Class<T> fragmentClass) {
		actionBar.addTab(actionBar.newTab().setText(textId)
				.setTabListener(new TabListener<T>(this, String.valueOf(position), fragmentClass)));
	}
}
