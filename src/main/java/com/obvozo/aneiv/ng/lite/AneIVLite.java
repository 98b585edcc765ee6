package com.obvozo.aneiv.ng.lite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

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
		addTab(actionBar, R.string.tab_meds, 2, MedsFragment.class);
		addTab(actionBar, R.string.tab_infusions, 3, MedsFragment.class);
		addTab(actionBar, R.string.tab_airway, 4, AirwayFragment.class);
		addTab(actionBar, R.string.tab_favorites, 5, MedsFragment.class);
		addTab(actionBar, R.string.tab_tools, 6, ToolsMenuFragment.class);

		int activeTab = globals.getPrefs().getInt("pref_activeTab", 0);
		if (activeTab < actionBar.getTabCount()) {
			actionBar.setSelectedNavigationItem(activeTab);
		}
	}

	private <T extends Fragment> void addTab(ActionBar actionBar, int textId, int position, Class<T> fragmentClass) {
		actionBar.addTab(actionBar.newTab().setText(textId)
				.setTabListener(new TabListener<T>(this, String.valueOf(position), fragmentClass)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_hidden_drugs:
			HiddenDrugsDialog hiddenDrugs = new HiddenDrugsDialog();
			Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
			if (shown instanceof HiddenDrugsDialog.ConfirmListener) {
				hiddenDrugs.confirmListener = (HiddenDrugsDialog.ConfirmListener) shown;
			}
			hiddenDrugs.show(getSupportFragmentManager(), "HiddenDrugs");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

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
}
