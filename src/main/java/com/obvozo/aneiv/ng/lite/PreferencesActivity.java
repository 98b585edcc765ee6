/*
 * Settings screen built from the aneivsettings XML resource. onCreate looks each preference up by
 * key and attaches a change listener. Each listener shows the new value in the summary and returns
 * whether the change may be stored; rejected values leave the stored setting as it was. onResume
 * rewrites every summary from the stored values, read from globals.getDefaultPrefs(). The digits
 * listener also updates GlobalVars and sets recalculation flags in the separate store returned by
 * globals.getPrefs().
 */
package com.obvozo.aneiv.ng.lite;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class PreferencesActivity extends PreferenceActivity
{
	private CheckBoxPreference sortAlphabeticallyPref;
	private CheckBoxPreference showEttMedsPref;
	private EditTextPreference numDigitsPref;
	private EditTextPreference minWeightPref;
	private EditTextPreference ageChildrenBurn;
	private EditTextPreference ageOr;
	private SharedPreferences.Editor prefsEditor;
	private SharedPreferences defaultPrefs;
	private SharedPreferences prefs;
	private GlobalVars globals;
	private ListPreference bsaPref;
	private ListPreference fluidMethodPref;
	private ListPreference medsTabView;
	private Resources r;
	/**
	 * Superscript two, used for the cm² and m² summaries of the body surface area setting.
	 */
	private char superscriptTwo = Character.toChars(0x00B2)[0];

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.aneivsettings);
		getFilesDir();
		r = getResources(); /* Ressources */
		globals = (GlobalVars) getApplication();
		defaultPrefs = globals.getDefaultPrefs();
		prefs = globals.getPrefs();
		// This editor writes to globals.getPrefs(), not to the default preferences that back the
		// settings screen.
		prefsEditor = prefs.edit(); /* Preferences editor */
		numDigitsPref = (EditTextPreference) findPreference("settings_num_digits");
		numDigitsPref.setOnPreferenceChangeListener(numDigitsChangeListener);
		showEttMedsPref = (CheckBoxPreference) findPreference("settings_emergency_show_ett_meds");
		showEttMedsPref.setOnPreferenceChangeListener(showEttChangeListener);
		bsaPref = (ListPreference) findPreference("settings_bsa_spinner");
		bsaPref.setOnPreferenceChangeListener(bsaChangeListener);
		medsTabView = (ListPreference) findPreference("settings_meds_tab_view_options");
		medsTabView.setOnPreferenceChangeListener(medsTabChangeListener);
		sortAlphabeticallyPref = (CheckBoxPreference) findPreference("settings_meds_tab_sort_alphabetically");
		sortAlphabeticallyPref.setOnPreferenceChangeListener(sortChangeListener);
		fluidMethodPref = (ListPreference) findPreference("settings_fluid_method");
		fluidMethodPref.setOnPreferenceChangeListener(fluidMethodChangeListener);
		minWeightPref = (EditTextPreference) findPreference("settings_min_weight_maint_fluid");
		minWeightPref.setOnPreferenceChangeListener(weightChangeListener);
		ageOr = (EditTextPreference) findPreference("settings_maxage_maintfluid_or");
		ageOr.setOnPreferenceChangeListener(ageChangeListener);
		ageChildrenBurn = (EditTextPreference) findPreference("settings_maxage_maintfluid_children_burn");
		// Both maximum-age settings share one listener, since they are checked and summarised the
		// same way.
		ageChildrenBurn.setOnPreferenceChangeListener(ageChangeListener);
	}

	/**
	 * React on a change of the number of digits
	 */
	Preference.OnPreferenceChangeListener numDigitsChangeListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean validEntry = true;
			int newDigitEntry = 2;
			try
			{
				// Integer.valueOf throws on text such as "2.5" or an empty entry; the catch then
				// returns false and the stored value stays unchanged. Any integer passes,
				// negatives included.
				newDigitEntry = Integer.valueOf(newValue.toString().trim());
				preference.setSummary(newValue.toString().trim());
				globals.setNumDigits(newDigitEntry);
				// Each flag is committed on its own, so each write goes to storage before the next
				// one starts.
				prefsEditor.putBoolean("options_recalcMeds", true).commit();
				prefsEditor.putBoolean("options_recalcMedsFragment", true).commit();
				prefsEditor.putBoolean("options_recalcInfusionFragment", true).commit();
			}
			catch (NumberFormatException nfe)
			{
				validEntry = false;
			}
			return validEntry;
		}
	};
	/**
	 * Change for the bsa spinner
	 */
	Preference.OnPreferenceChangeListener bsaChangeListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// parseInt throws on text that is not a number. Only 0 and 1 set a summary; any other
			// number leaves the summary unchanged but is still accepted.
			switch (Integer.parseInt(newValue.toString().trim()))
			{
			case 0:
				preference.setSummary("cm" + superscriptTwo);
				break;
			case 1:
				preference.setSummary("m" + superscriptTwo);
				break;
			}
			return true;
		}
	};

	Preference.OnPreferenceChangeListener fluidMethodChangeListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// The new value is used as an index into fluid_method_array, so it must be a valid
			// position in that array.
			preference.setSummary("Method " + r.getStringArray(R.array.fluid_method_array)[Integer.parseInt(newValue.toString())]);
			return true;
		}
	};

	Preference.OnPreferenceChangeListener showEttChangeListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// Accepts every change and leaves the summary untouched.
			return true;
		}
	};
	/**
	 * Shows the chosen sort order as summary
	 */
	Preference.OnPreferenceChangeListener sortChangeListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{

			// A checkbox hands over a Boolean; toString() then parseBoolean turns it back into
			// true or false.
			if (Boolean.parseBoolean(newValue.toString()))
			{
				sortAlphabeticallyPref.setSummary(r.getString(R.string.settings_meds_tab_sortorder_alphabetically));
			}
			else
			{
				sortAlphabeticallyPref.setSummary(r.getString((R.string.settings_meds_tab_sortorder_category)));
			}
			return true;
		}
	};

	Preference.OnPreferenceChangeListener medsTabChangeListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			preference.setSummary(r.getStringArray(R.array.settings_meds_tab_options_array)[Integer.parseInt(newValue.toString())]);
			return true;
		}
	};
	/**
	 * Accepts only whole numbers as maximum age
	 */
	Preference.OnPreferenceChangeListener ageChangeListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			Boolean validEntry = true;
			try
			{
				// The same integer check as for digits: "4" is accepted and shown with the years
				// string, while "4.5" is rejected.
				Integer.valueOf(newValue.toString().trim());
				preference.setSummary(newValue.toString().trim() + " " + r.getString(R.string.years));

			}
			catch (NumberFormatException nfe)
			{
				validEntry = false;
			}
			return validEntry;
		}
	};
	/**
	 * Falls back to 3.5 if the entry is not a number
	 */
	Preference.OnPreferenceChangeListener weightChangeListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// Used only for the summary. For "abc" the summary shows 3.5 formatted, yet true is
			// returned, so "abc" is still stored. Unlike onResume, no kg unit is appended here.
			Double newWeightEntry = 3.5;
			try
			{
				newWeightEntry = Double.valueOf(newValue.toString().trim());
			}
			catch (NumberFormatException nfe)
			{

			}

			preference.setSummary(globals.getNumberFormat().format(newWeightEntry));
			return true;
		}
	};

	@Override
	public void onResume()
	{
		super.onResume();
		// The defaults here ("2", "3.5", "4") apply only when the key has not been stored yet.
		numDigitsPref.setSummary(defaultPrefs.getString("settings_num_digits", "2"));
		// The stored value is trimmed and parsed; only 0 and 1 produce a summary.
		switch (Integer.parseInt(bsaPref.getValue().trim()))
		{
		case 0:
			bsaPref.setSummary("cm" + superscriptTwo);
			break;
		case 1:
			bsaPref.setSummary("m" + superscriptTwo);
			break;
		}
		fluidMethodPref.setSummary(r.getStringArray(R.array.fluid_method_array)[Integer.parseInt(fluidMethodPref.getValue())]);
		minWeightPref.setSummary(defaultPrefs.getString("settings_min_weight_maint_fluid", "3.5") + " " + r.getString(R.string.kg));
		ageOr.setSummary(defaultPrefs.getString("settings_maxage_maintfluid_or", "4") + " " + r.getString(R.string.years));
		ageChildrenBurn.setSummary(defaultPrefs.getString("settings_maxage_maintfluid_children_burn", "4") + " " + r.getString(R.string.years));
		// As in its listener, the stored value is an index into the options array.
		medsTabView.setSummary(r.getStringArray(R.array.settings_meds_tab_options_array)[Integer.parseInt(medsTabView.getValue())]);
		if (sortAlphabeticallyPref.isChecked())
		{
			sortAlphabeticallyPref.setSummary(r.getString(R.string.settings_meds_tab_sortorder_alphabetically));
		}
		else
		{
			sortAlphabeticallyPref.setSummary(r.getString((R.string.settings_meds_tab_sortorder_category)));
		}
	}
}
