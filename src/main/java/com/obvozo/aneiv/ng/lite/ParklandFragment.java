/*
 * Computes burn fluid resuscitation volumes for the current patient by two schemes: a
 * weight-and-burn-percentage scheme with a young-child maintenance rate, and a body-surface-area
 * scheme shown up to the adult age threshold. Typed inputs and the mL/kg spinner choice are
 * committed straight into shared preferences, and recalculate reads every value back from there
 * rather than from the widgets. Each input change, each successful weight update and each resume
 * ends in recalculate, which rewrites the result text views. Widgets are looked up in
 * onActivityCreated and refilled in onResume, so both depend on onCreateView having set the root
 * view and resources.
 */
package com.obvozo.aneiv.ng.lite;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

public class ParklandFragment extends android.support.v4.app.DialogFragment implements
		WeightSpinnerListener.OnWeightChangedListener
{
	/**
	 * Gives access to patient data, preferences, their editor and the shared number format;
	 * assigned in onCreate before any view callback runs.
	 */
	private GlobalVars app;
	/**
	 * Captured in onCreateView; every string lookup in recalculate and the listeners depends on it
	 * being set first.
	 */
	private Resources resources;

	private EditText fluidAdminInput;
	private Spinner weightSpinner;
	private ArrayAdapter<String> weightAdapter;
	private EditText burnPercentInput;
	private TextView helpText;
	private EditText timeSinceBurnInput;
	private TableRow bsaRow;
	private Spinner mlPerKiloSpinner;
	/**
	 * Inflated once and kept, so a later onCreateView returns the same view with its listeners and
	 * text still attached.
	 */
	private View rootView = null;

	private void recalculate()
	{
		// The preference holds the spinner position, not a rate, so position 0 gives 2 mL/kg, 1
		// gives 3 and the default position 2 gives 4.
		final int mL_per_kilo = 2 + app.getPrefs().getInt("parkland_ml_per_kilo", 2);
		// recalculate
		final double kgBodyWeight = app.getPatient().getWeightKg();
		// Percent burn is used as a whole number, e.g. 20 kg × 4 mL/kg × 15 = 1200 mL over 24
		// hours.
		final double mL_total = kgBodyWeight * mL_per_kilo
				* app.getPrefs().getFloat("pref_percentBurn", 0f);
		// Half is due in the first 8 hours less what was already given, e.g. 1200 / 2 − 100 = 500
		// mL; a large given amount makes this negative.
		final double mL_first_8h = mL_total / 2
				- app.getPrefs().getInt("pref_fludAdminstered", 0);
		// The other half is spread evenly over 16 hours, e.g. 600 / 16 = 37.5 mL/h.
		final double mL_next_16h = mL_total / 2;
		// Shortens the first window: with 2 hours elapsed the 500 mL above runs over 6 hours at
		// about 83.3 mL/h.
		double hoursSinceBurn = app.getPrefs().getFloat("pref_hoursSinceBurn", 0);

		((TextView) rootView.findViewById(R.id.parklandresult_total))
				.setText(app.getNumberFormat().format(mL_total) + " "
						+ resources.getString(R.string.ml));

		((TextView) rootView.findViewById(R.id.parklandresult_firsteight_text))
				.setText(resources.getString(R.string.burns_first) + " "
						+ app.getNumberFormat().format(8 - hoursSinceBurn) + " "
						+ resources.getString(R.string.hours_capital_h));

		((TextView) rootView.findViewById(R.id.parklandresult_firsteight))
				.setText(Html.fromHtml("<font color=\"#FF0000\"><strong>"
						+ app.getNumberFormat().format(mL_first_8h / (8 - hoursSinceBurn))
						+ " "
						+ resources.getString(R.string.mlhour)
						+ "</strong></font> (=total " + app.getNumberFormat().format(mL_first_8h)
						+ " " + resources.getString(R.string.ml) + ")"));

		((TextView) rootView.findViewById(R.id.parklandresult_nextsixteen))
				.setText(Html.fromHtml("<font color=\"#FF0000\"><strong>"
						+ app.getNumberFormat().format(mL_next_16h / 16) + " "
						+ resources.getString(R.string.mlhour)
						+ "</strong></font> (=total "
						+ app.getNumberFormat().format(mL_next_16h) + " "
						+ resources.getString(R.string.ml) + ")"));


		// ##### maintenance fluid for burns #######
		
		int max_age_for_main_fluid_Burn = Integer.valueOf(app.getDefaultPrefs().getString("settings_maxage_maintfluid_children_burn", "4"));
		// The age limit is a string setting, default 4 years, parsed as an integer; above it the
		// maintenance text view is left untouched.
		if( app.getPatient().getAgeYears() <= max_age_for_main_fluid_Burn)
		{
			double mLmaint = 0;
			
			// The default text keeps its float suffix, which Double.valueOf accepts; below this
			// weight mLmaint stays 0 and 0 mL/h is shown.
			final double min_weight_for_maint_fluids = Double.valueOf(app.getDefaultPrefs().getString("settings_min_weight_maint_fluid", "3.5f"));
			// Daily amount by weight bands: 100 mL/kg up to 10 kg, 50 mL/kg for the next 10 kg, 20
			// mL/kg beyond 20 kg; e.g. 15 kg gives 1000 + 5 × 50 = 1250 mL/day, about 52.1 mL/h.
			if(Double.compare(kgBodyWeight, min_weight_for_maint_fluids) >= 0 && Double.compare(kgBodyWeight, 10.0d) <= 0)
				mLmaint = kgBodyWeight * 100;
			else if(Double.compare(kgBodyWeight, 10.0d) > 0 && Double.compare(kgBodyWeight, 20.0d) <= 0)
				mLmaint = 1000 + (kgBodyWeight - 10) * 50;
			else if(Double.compare(kgBodyWeight, 20.0d) > 0)
				mLmaint = 1500 + (kgBodyWeight - 20) * 20;
			
			// The 2400 mL/day cap, reached above 65 kg, limits the shown rate to 100 mL/h.
			if(mLmaint > 2400.0d)
				mLmaint = 2400.0d;

			((TextView) rootView.findViewById(R.id.parklandresult_maintenace_fluid_children_parkland))
			.setText(Html.fromHtml("<font color=\"#0066FF\"><strong>"
					+ app.getNumberFormat().format(mLmaint / 24) 
					+ " "
					+ resources.getString(R.string.ml)
					+ "/"
					+ resources.getString(R.string.hour)
					+ "</strong></font>"));
		}

		// ##### burns for galveston #######
		double mlMaintenance = 2000 * app.getPatient().getBsa();
		// Maintenance is 2000 mL per m² BSA and the burn share 5000 mL per burned m², e.g. BSA 0.8
		// m² at 15% gives 1600 + 600 = 2200 mL.
		double mlGalveston = mlMaintenance + (5000 * (app.getPatient().getBsa() * app.getPrefs().getFloat("pref_percentBurn", 0f)/100.0d)); 
		// As in the first scheme, half goes in the first 8 hours less fluid already given, e.g.
		// 1100 − 100 = 1000 mL, and half over the next 16 hours.
		double mlFirstHalf = mlGalveston / 2 - app.getPrefs().getInt("pref_fludAdminstered", 0); 
		double mlSecondHalf = mlGalveston / 2; 

		// Above the adult age threshold these text views keep whatever they showed before.
		if( app.getPatient().getAgeYears() <= app.getPatient().getAdultAgeThreshold() ){

			((TextView) rootView.findViewById(R.id.galvestonresult_total))
			.setText(app.getNumberFormat().format(mlGalveston) + " "
					+ resources.getString(R.string.ml));
			
			
			((TextView) rootView.findViewById(R.id.galvestonresult_firsteight_text))
			.setText("First " + app.getNumberFormat().format(8-app.getPrefs().getFloat("pref_hoursSinceBurn", 0f)) + " hours");
			
			((TextView) rootView.findViewById(R.id.galvestonresult_firsteight))
			.setText(Html.fromHtml("<font color=\"#FF0000\"><strong>"
					+ app.getNumberFormat().format(mlFirstHalf / (8-app.getPrefs().getFloat("pref_hoursSinceBurn", 0f))) + " "
					+ resources.getString(R.string.mlhour)
					+ "</strong></font> (=total " + app.getNumberFormat().format(mlFirstHalf)
					+ " " + resources.getString(R.string.ml) + ")"));
			
			((TextView) rootView.findViewById(R.id.galvestonresult_nextsixteen))
			.setText(Html.fromHtml("<font color=\"#FF0000\"><strong>" + 
					app.getNumberFormat().format(mlSecondHalf / 16) + " "
					+ resources.getString(R.string.mlhour)
					+ "</strong></font> (=total " + app.getNumberFormat().format(mlSecondHalf)
					+ " " + resources.getString(R.string.ml) + ")"));
			
			// Maintenance alone per hour, e.g. 1600 / 24 ≈ 66.7 mL/h.
			double mlHour = mlMaintenance/24.0d;
			
			

			((TextView) rootView.findViewById(R.id.galvestonresult_maintenace_fluid_children_galveston))
			.setText(Html.fromHtml("<font color=\"#0066FF\"><strong>" + 
					app.getNumberFormat().format(mlHour) + " "
					+ resources.getString(R.string.ml)
					+ "/"
					+ resources.getString(R.string.hour)
					+ "</strong></font>"));
		}

	}

	/**
	 * Inflates only on the first call; the dialog title and resources are set on every call.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{

		if (rootView == null)
		{
			rootView = inflater.inflate(R.layout.tool_parkland, container,
					false);
		}
		getDialog().setTitle(
				getResources().getString(R.string.burns_title));
		resources = getResources();
		return rootView;
	}

	/**
	 * Uses a full light theme for the dialog and fetches the application object that later
	 * callbacks rely on.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, android.R.style.Theme_Light);
		app = (GlobalVars) getActivity().getApplication();
	}

	/**
	 * Called back through WeightSpinnerListener once a weight change is handled; results refresh
	 * only when it succeeded.
	 */
	@Override
	public void onUpdateFinished(boolean successful)
	{
		if (successful)
			recalculate();
	}

	/**
	 * Each listener wired here commits its value to preferences before calling recalculate, so the
	 * computation sees the new value.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		mlPerKiloSpinner = (Spinner) rootView
				.findViewById(R.id.parkland_ml_per_kilo);
		mlPerKiloSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Stores the position itself; recalculate adds 2 to get the rate.
				app.getPrefsEditor().putInt("parkland_ml_per_kilo", position).commit();
				recalculate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{}
		});
		mlPerKiloSpinner.setSelection(app.getPrefs().getInt("parkland_ml_per_kilo",
				2));

		weightSpinner = (Spinner) rootView.findViewById(R.id.weightspinner);
		// Weight changes go through WeightSpinnerListener, which reports back to onUpdateFinished
		// on this fragment.
		weightSpinner.setOnItemSelectedListener(new WeightSpinnerListener(app,
				7, rootView, this));

		burnPercentInput = (EditText) rootView
				.findViewById(R.id.burns_burn_percent);
		burnPercentInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{
				try
				{
					// Commas become dots so either separator parses; a lone separator becomes "0."
					// and is written back with the cursor at its end, which runs this watcher
					// again on the new text.
					String newText = s.toString().replace(',', '.');
					if (newText.equals("."))
					{
						newText = "0" + newText;
						burnPercentInput.setText(newText);
						burnPercentInput.setSelection(newText.length());
					}
					// An empty field counts as 0; text that still fails to parse stores 0 through
					// the catch below.
					float value = Float.valueOf((newText.length() == 0) ? "0"
							: newText);
					app.getPrefsEditor().putFloat("pref_percentBurn", value).commit();
				}
				catch (NumberFormatException e)
				{
					app.getPrefsEditor().putFloat("pref_percentBurn", 0.0f).commit();
				}

				recalculate();
			}
		});

		timeSinceBurnInput = (EditText) rootView
				.findViewById(R.id.burns_time_since_burn);
		timeSinceBurnInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{
				try
				{
					// Same normalising as the burn percentage, after trimming spaces.
					String newText = s.toString().trim().replace(',', '.');
					if (newText.equals("."))
					{
						newText = "0" + newText;
						timeSinceBurnInput.setText(newText);
						timeSinceBurnInput.setSelection(newText.length());
					}
					float value = Float.valueOf((newText.length() == 0) ? "0"
							: newText);
					// The first half is due within 8 hours of the burn, so a later time leaves no
					// hours to spread it over; it is flagged and stored as 0, like unparsable text.
					if (value >= 8)
					{
						timeSinceBurnInput.setError(resources.getString(R.string.burns_hours_limit));
						value = 0;
					}
					app.getPrefsEditor().putFloat("pref_hoursSinceBurn", value).commit();
				}
				catch (NumberFormatException e)
				{
					app.getPrefsEditor().putFloat("pref_hoursSinceBurn", 0.0f).commit();
				}

				recalculate();
			}
		});

		fluidAdminInput = (EditText) rootView.findViewById(R.id.burns_fluid_adm);
		fluidAdminInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{
				try
				{
					// Whole millilitres only: a decimal such as 12.5 fails to parse and is stored
					// as 0.
					int value = Integer.valueOf(s.toString().trim());
					app.getPrefsEditor().putInt("pref_fludAdminstered", value).commit();
				}
				catch (NumberFormatException e)
				{
					app.getPrefsEditor().putInt("pref_fludAdminstered", 0).commit();
				}

				recalculate();
			}
		});

		helpText = (TextView) rootView.findViewById(R.id.burnsHelpText);
		helpText.setText(Html.fromHtml(resources
				.getString(R.string.help_text_Burns)));
		// Makes links in the HTML help text tappable.
		helpText.setMovementMethod(LinkMovementMethod.getInstance());

		bsaRow = (TableRow) rootView
				.findViewById(R.id.tool_burn_bsa_real_number);
		// Tapping the BSA row shows the unformatted BSA in m² as a toast.
		bsaRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Toast.makeText(
						v.getContext(),
						resources.getString(R.string.bsa) + "="
								+ app.getPatient().getBsa() + " "
								+ resources.getString(R.string.m2),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Each setText below runs the matching watcher, which re-commits the value and recalculates.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		((TextView) rootView.findViewById(R.id.patientData)).setText(app.describeAgeSex(resources));

		// Patients over 10 years get the adult weight type list, others the children's list.
		if (app.getPatient().getAgeYears() > 10)
		{
			weightAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item,
					resources.getStringArray(R.array.weighttypes_adult));
		}
		else
		{
			weightAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item,
					resources.getStringArray(R.array.weighttypes_children));
		}
		weightSpinner.setAdapter(weightAdapter);

		if (app.getPatient().getAgeYears() > 10)
		{
			weightSpinner.setSelection(app.getPrefs().getInt(
					"pref_parkland_preferedAdultWeight", 0));
		}
		else
		{
			// For age group index 3 the weight type is fixed to the first entry and the spinner
			// disabled; otherwise the same preference as for adults is restored.
			if (app.getPatient().getAgeGroupIndex() == 3)
			{
				weightSpinner.setEnabled(false);
				weightSpinner.setSelection(0);
			}
			else
			{
				weightSpinner.setEnabled(true);
				weightSpinner.setSelection(app.getPrefs().getInt(
						"pref_parkland_preferedAdultWeight", 0));
			}
		}

		// A stored value of another type makes getFloat throw ClassCastException; the field and
		// preference are then reset to 0.
		try
		{
			burnPercentInput.setText(app.getNumberFormat().format(
					app.getPrefs().getFloat("pref_percentBurn", 0.0f)));
		}
		catch (IllegalArgumentException e)
		{
			burnPercentInput.setText("0");
			app.getPrefsEditor().putFloat("pref_percentBurn", 0.0f).commit();
		}
		catch (java.lang.ClassCastException e2)
		{
			burnPercentInput.setText("0");
			app.getPrefsEditor().putFloat("pref_percentBurn", 0.0f).commit();
		}

		try
		{
			timeSinceBurnInput.setText(app.getNumberFormat().format(
					app.getPrefs().getFloat("pref_hoursSinceBurn", 0.0f)));
		}
		catch (IllegalArgumentException e3)
		{
			timeSinceBurnInput.setText("");
			app.getPrefsEditor().putFloat("pref_hoursSinceBurn", 0.0f).commit();
		}
		
		try
		{
			// Shown as a plain integer, matching the integer parse in its watcher.
			fluidAdminInput.setText(String.valueOf(app.getPrefs().getInt("pref_fludAdminstered", 0)));
		}
		catch (IllegalArgumentException e)
		{
			fluidAdminInput.setText("0");
			app.getPrefsEditor().putInt("pref_fludAdminstered", 0).commit();
		}
		catch (java.lang.ClassCastException e2)
		{
			fluidAdminInput.setText("0");
			app.getPrefsEditor().putInt("pref_fludAdminstered", 0).commit();
		}

		weightAdapter.notifyDataSetChanged();

		((TextView) rootView.findViewById(R.id.galvestonresult_bsa))
				.setText(app.getNumberFormat().format(
						app.getPatient().getBsa())
						+ " " + resources.getString(R.string.m2));

		// A final pass after all fields and the BSA label are restored, so results match the
		// stored values.
		recalculate();
	}
}
