/*
 * Robolectric tests of the settings screen and the about dialog. The settings menu item's intent
 * starts the preferences activity, whose preferences are changed through enter. The main
 * activity's tabs are then switched away and back so they redraw with the new digits, units, fluid
 * method and visibility. The about test reads the dialog's title and text.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Enters a value as the preference's own dialog does: stored only when the listener accepts it. */
	private static void enter(Preference preference, String value) {
		// A value the listener rejects is never stored, so the preference keeps its previous text.
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
			if (preference instanceof EditTextPreference) {
				((EditTextPreference) preference).setText(value);
			} else {
				((ListPreference) preference).setValue(value);
			}
		}
	}

	@Test
	public void settingsChangeTheTabs() {
		AneIVLite activity = StartTest.startAccepted();
		View v = root(activity);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_settings));
		Intent started = shadowOf(activity).getNextStartedActivity();
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, started).setup().get();

		Preference digits = settings.findPreference("settings_num_digits");
		assertEquals("2", digits.getSummary());
		enter(digits, "3");
		// The non-numeric x is refused, leaving 3 as both the text and the summary.
		enter(digits, "x");
		assertEquals("3", ((EditTextPreference) digits).getText());
		assertEquals("3", digits.getSummary());
		Preference bsa = settings.findPreference("settings_bsa_spinner");
		enter(bsa, "1");
		assertEquals("m²", bsa.getSummary());
		Preference method = settings.findPreference("settings_fluid_method");
		enter(method, "0");
		assertEquals("Method 100/50/20 mL/kg/day", method.getSummary());
		((CheckBoxPreference) settings.findPreference("settings_emergency_show_ett_meds")).setChecked(false);

		tab(activity, 1);
		// Switching away and back redraws the patient tab with three digits and the BSA in m².
		tab(activity, 0);
		assertEquals("60.000 kg (+5.431%)", text(v, R.id.tbw));
		assertEquals("1.659m²", text(v, R.id.bsa));

		type(v, R.id.age, "3");
		type(v, R.id.weight, "14");
		tab(activity, 1);
		// Method 100/50/20 gives 100×10 + 50×4 = 1200 mL a day for 14 kg, which is 50 mL/h.
		assertEquals("50.000 mL / h", text(v, R.id.maintfluid_children));
		// A maximum age of 2 puts the 3-year-old outside the rule, so NA is shown.
		enter(settings.findPreference("settings_maxage_maintfluid_or"), "2");
		tab(activity, 0);
		tab(activity, 1);
		assertEquals("NA", text(v, R.id.maintfluid_children));

		tab(activity, 0);
		click(v, R.id.emergency);
		View emergency = dialog(activity, "Balle");
		// Unchecking the ETT option hides both ETT rows in the emergency dialog.
		assertEquals(View.GONE, emergency.findViewById(R.id.emergency_atropine_ett_container).getVisibility());
		assertFalse(emergency.findViewById(R.id.emergency_ephinephrine_ett_container).isShown());
	}

	@Test
	public void aboutShowsNameVersionAndText() {
		AneIVLite activity = StartTest.startAccepted();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_about));
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("AneIV Lite 1.0", shadowOf(about).getTitle().toString());
		View v = about.getWindow().getDecorView();
		assertEquals(activity.getString(R.string.about_text), text(v, R.id.showdialog_scrollview));
		assertEquals(View.VISIBLE, v.findViewById(R.id.disclaimer_container).getVisibility());
	}
}
