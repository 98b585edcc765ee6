/*
 * Computes perioperative fluid figures for the shared patient and shows them on one screen:
 * estimated blood volume with 10, 20 and 30 % shares, fasting, perspiration, urine, other and
 * blood losses, their total, a maintenance rate and crystalloid and colloid replacement. The six
 * loss inputs are saved to preferences as they are typed and read back in onResume(), while a
 * spinner picks which patient weight feeds the per-kg formulas. Each input change, spinner choice
 * or resume ends in updateResults(), which recomputes every output from the stored preferences and
 * the weight field. Lifecycle order matters: onCreate caches resources, onCreateView inflates
 * rootView, onActivityCreated fetches globalVars and patient and attaches listeners, and onResume
 * fills the fields and the spinner.
 */
package com.obvozo.aneiv.ng.lite;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class OperationFragment extends android.support.v4.app.Fragment implements
        HiddenDrugsDialog.ConfirmListener {
	private static String TAG = "ORFragment";
	private View rootView;
	private Resources resources;
	private TextView hintView;
	/**
	 * One parser is shared by all six inputs and keeps the outcome of its last parse, so
	 * isChanged() and isEmpty() must be read right after parseValue() for the same text.
	 */
	private DecimalInputParser validator = new DecimalInputParser();
	/**
	 * Weight in kg used by every per-kg figure. Only the spinner listener changes it, and it
	 * starts at 0.0, so blood volume and fasting loss show NA until a choice is reported.
	 */
	private Double weight = 0.0;
	private Spinner weightSpinner;
	private ArrayAdapter<String> weightAdapter;
	/**
	 * Captured from globalVars in onActivityCreated; its age and age group decide which spinner
	 * list, preference key and weight source apply.
	 */
	private Patient patient;
	/**
	 * Maps the spinner position to a weight source, remembers the position in preferences, shows
	 * the chosen weight and recomputes. For an adult, position 2 takes getAdjustedWeight() and
	 * stores 2 under pref_or_preferedAdultWeight. A position outside the handled cases leaves
	 * weight and the stored choice unchanged, but the display is still refreshed.
	 */
	private AdapterView.OnItemSelectedListener weightSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Children (under 11 years) and adults use different spinner lists, and each list's
			// choice is stored under its own key so onResume() can restore it. Positions must match the
			// order of weighttypes_children and weighttypes_adult.
			if (patient.getAgeYears() < 11) {
				switch (position) {
				case 0:
					weight = patient.getWeightKg();
					globalVars.getPrefsEditor().putInt("pref_or_preferedChildrensetPatietndataWeight", 0).commit();
					break;
				case 1:
					// In age group 3, position 1 also uses the entered weight; onResume() disables the
					// spinner at position 0 for this group.
					if (patient.getAgeGroupIndex() == 3) {
						weight = patient.getWeightKg();
					} else {
						weight = patient.getEstimatedWeight();						
					}
					globalVars.getPrefsEditor().putInt("pref_or_preferedChildrensetPatietndataWeight", 1).commit();
					break;
				default:
					break;
				}
			} else {
				switch (position) {
				case 0:
					weight = patient.getWeightKg();
					globalVars.getPrefsEditor().putInt("pref_or_preferedAdultWeight", 0).commit();
					break;
				case 1:
					weight = patient.getIdealWeight();
					globalVars.getPrefsEditor().putInt("pref_or_preferedAdultWeight", 1).commit();
					break;
				case 2:
					weight = patient.getAdjustedWeight();
					globalVars.getPrefsEditor().putInt("pref_or_preferedAdultWeight", 2).commit();
					break;
				case 3:
					weight = patient.getLeanBodyWeight();
					globalVars.getPrefsEditor().putInt("pref_or_preferedAdultWeight", 3).commit();
					break;
				default:
					break;
				}
			}
			((TextView) rootView.findViewById(R.id.weighttocalc)).setText(globalVars.getNumberFormat().format(weight) + " "
					+ resources.getString(R.string.kg));
			updateResults();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	/**
	 * The Application object, cast in onActivityCreated. It supplies preferences, the number
	 * format and the patient, so nothing that uses it may run before that method.
	 */
	private GlobalVars globalVars;

	/**
	 * Rebuilds every output from weight, the patient's per-kg blood volume and the six stored loss
	 * values. It reads preferences rather than the edit fields, so a typed value reaches the
	 * results only after saveValue() has stored it. totalLoss gathers fasting, perspiration, urine
	 * plus other, and blood loss.
	 */
	private void updateResults() {
		String fieldText = "";
		int bloodVolumePerKg = patient.getBloodVolumePerKg();
		Double mL = 0.0;
		Double weightNum = weight;

		// getBloodVolumePerKg() is used as mL per kg. For example, 70 × 20 kg = 1400 mL, shown as
		// 140, 280 and 420 mL at 10, 20 and 30 %.
		if (weightNum > 0d && patient.getBloodVolumePerKg()>0) {
			mL = bloodVolumePerKg * weightNum;
			fieldText = globalVars.getNumberFormat().format(mL) + " "
					+ resources.getString(R.string.ml);	
				
		
			((TextView) rootView.findViewById(R.id.bv)).setText(fieldText);
			fieldText = globalVars.getNumberFormat().format(mL * 0.1) + " "
					+ resources.getString(R.string.ml);
			((TextView) rootView.findViewById(R.id.tenprct)).setText(fieldText);
			fieldText = globalVars.getNumberFormat().format(mL * 0.2) + " "
					+ resources.getString(R.string.ml);
			((TextView) rootView.findViewById(R.id.twentyprct))
					.setText(fieldText);
			fieldText = globalVars.getNumberFormat().format(mL * 0.3) + " "
					+ resources.getString(R.string.ml);
			((TextView) rootView.findViewById(R.id.thirtyprct))
					.setText(fieldText);
		} else {
			// If either factor is zero or below, the volume is cleared and the three shares read
			// NA.
			fieldText = "";
			((TextView) rootView.findViewById(R.id.bv)).setText(fieldText);
			fieldText = "NA";
			((TextView) rootView.findViewById(R.id.tenprct)).setText(fieldText);
			((TextView) rootView.findViewById(R.id.twentyprct))
					.setText(fieldText);
			((TextView) rootView.findViewById(R.id.thirtyprct))
					.setText(fieldText);
		}
		TextView field = (TextView) rootView.findViewById(R.id.prefast);
		double prefast = 0.0;
		Double totalLoss = 0.0;
		// Fasting loss is the stored value × 1.5 × weight, for example 8 × 1.5 × 20 kg = 240 mL.
		// Both factors must be positive; otherwise the field shows NA and nothing is added to the
		// total.
		if (globalVars.getPrefs().getFloat("pref_preFasting", 0) > 0
				&& weightNum > 0d) {
			prefast = globalVars.getPrefs().getFloat("pref_preFasting", 0)
					* 1.5 * weightNum;
			totalLoss = totalLoss + prefast;
			fieldText = globalVars.getNumberFormat().format(prefast) + " "
					+ resources.getString(R.string.ml);
		} else {
			fieldText = "NA";
		}
		field.setText(fieldText);

		double perspiratiolosses = 0.0;
		field = (TextView) rootView.findViewById(R.id.perspiratiolosses);
		try {
			// Perspiration loss is duration × per-kg rate × weight, for example 2 × 4 × 20 kg =
			// 160 mL. Only duration and rate are checked, so a zero weight gives 0 rather than NA.
			if (globalVars.getPrefs().getFloat("pref_orDuration", 0) > 0
					&& globalVars.getPrefs().getFloat("pref_perLoss", 0) > 0) {
				perspiratiolosses = globalVars.getPrefs().getFloat(
						"pref_orDuration", 0)
						* (globalVars.getPrefs().getFloat("pref_perLoss", 0) * weightNum);
				fieldText = globalVars.getNumberFormat().format(
						perspiratiolosses)
						+ " " + resources.getString(R.string.ml);
				totalLoss = totalLoss
						+ perspiratiolosses;
			} else {
				fieldText = "NA";
			}
			field.setText(fieldText);
		} catch (ClassCastException e) {
			// ignore
		}
		field = (TextView) rootView.findViewById(R.id.urinetoherlosses);
		// Urine and other losses are summed, shown and added with no positive check. This field
		// uses Float.toString instead of the shared number format, so 50 and 20 show as 70.0.
		fieldText = Float.toString(globalVars.getPrefs().getFloat(
				"pref_otherLosses", 0)
				+ globalVars.getPrefs().getFloat("pref_urineOutput", 0))
				+ " " + resources.getString(R.string.ml);
		field.setText(fieldText);
		totalLoss = totalLoss
				+ globalVars.getPrefs()
						.getFloat("pref_urineOutput", 0)
				+ globalVars.getPrefs()
						.getFloat("pref_otherLosses", 0);
		field = (TextView) rootView.findViewById(R.id.fbloodloss);
		double bloodLossd = 0.0;
		try {
			// Blood loss is taken as entered in mL. bloodLossd stays 0 when the stored value is
			// not positive, and the replacement lines below rely on that.
			if (globalVars.getPrefs().getFloat("pref_bloodLoss", 0) > 0) {
				bloodLossd = globalVars.getPrefs().getFloat("pref_bloodLoss", 0);
				totalLoss = totalLoss + bloodLossd;
				fieldText = globalVars.getNumberFormat().format(bloodLossd)
						+ " " + resources.getString(R.string.ml);
			} else {
				fieldText = "NA";
			}
			field.setText(fieldText);
		} catch (ClassCastException e) {
			// ignore
		}
		// With the examples above plus 70 mL of urine and other losses and 100 mL of blood loss,
		// the total is 240 + 160 + 70 + 100 = 570 mL.
		field = (TextView) rootView.findViewById(R.id.totalloss);
		fieldText = globalVars.getNumberFormat().format(totalLoss) + " "
				+ resources.getString(R.string.ml);
		field.setText(fieldText);
		
		
		// The method setting is stored as a string and parsed here. It also indexes
		// fluid_method_array, so it must be a number within that array or this code throws.
		int maintFluidMethod=Integer.parseInt(globalVars.getDefaultPrefs().getString("settings_fluid_method", "1"));				
		TextView maintfluid_childrentxt = (TextView) rootView.findViewById(R.id.maintfluid_childrentxt);				
		maintfluid_childrentxt.setText(resources.getString(R.string.maintfluid_children)+", "+resources.getStringArray(R.array.fluid_method_array)[maintFluidMethod]);
		TextView maintfluid_children = (TextView) rootView.findViewById(R.id.maintfluid_children);
		// The age limit setting is trimmed before parsing and defaults to 4.
		// formatMaintenanceRate() gets it with the current weight and method and returns the whole
		// displayed text.
		int maxMaintFluidAge=Integer.parseInt(globalVars.getDefaultPrefs().getString("settings_maxage_maintfluid_or", "4").trim());			
		maintfluid_children.setText(globalVars.getPatient().formatMaintenanceRate(globalVars, maxMaintFluidAge, weightNum, maintFluidMethod, globalVars.getNumberFormat(), getResources()));
				
		// Crystalloids replace non-blood losses one to one and blood loss three to one; with the
		// example that is 470 + 300 mL. Colloids below replace both one to one, giving 470 + 100
		// mL.
		field = (TextView) rootView.findViewById(R.id.crystalloids);
		fieldText = globalVars.getNumberFormat().format(totalLoss - bloodLossd)
				+ " + " + globalVars.getNumberFormat().format(bloodLossd * 3)
				+ " " + resources.getString(R.string.ml);
		field.setText(fieldText);
		field = (TextView) rootView.findViewById(R.id.colloids);
		fieldText = globalVars.getNumberFormat().format(totalLoss - bloodLossd)
				+ " + " + globalVars.getNumberFormat().format(bloodLossd) + " "
				+ resources.getString(R.string.ml);
		field.setText(fieldText);
	}

	/**
	 * Normalises one field's text, writes it back if the parser changed it, stores the number
	 * under the preference chosen by fieldCode, then recomputes. The codes are 1 fasting, 2
	 * perspiration rate, 3 duration, 4 blood loss, 5 urine and 6 other; any other code stores
	 * nothing.
	 */
	private void saveValue(String text, int fieldCode, EditText field) {
		String numberText = "";
		Double currentValue = -1d;
		try {
			numberText = validator.parseValue(text, true);
			// setText fires this field's TextWatcher again, so saveValue() re-enters with the
			// rewritten text. The parser must report no change for its own output for this to
			// stop. Moving the cursor to the end keeps typing in place after the rewrite.
			if (validator.isChanged()) {
				field.setText(numberText);
				field.setSelection(numberText.length());
			}
			// Text the parser reports as empty is stored as 0.
			currentValue = Double.valueOf(validator.isEmpty() ? "0"
					: numberText);
			switch (fieldCode) {
			case 1:
				globalVars.getPrefsEditor()
						.putFloat("pref_preFasting", currentValue.floatValue())
						.commit();
				break;
			case 2:
				globalVars.getPrefsEditor()
						.putFloat("pref_perLoss", currentValue.floatValue())
						.commit();
				break;
			case 3:
				globalVars
						.getPrefsEditor()
						.putFloat("pref_orDuration", currentValue.floatValue())
						.commit();
				break;
			case 4:
				globalVars.getPrefsEditor()
						.putFloat("pref_bloodLoss", currentValue.floatValue())
						.commit();
				break;
			case 5:
				globalVars
						.getPrefsEditor()
						.putFloat("pref_urineOutput", currentValue.floatValue())
						.commit();
				break;
			case 6:
				globalVars
						.getPrefsEditor()
						.putFloat("pref_otherLosses", currentValue.floatValue())
						.commit();
				break;
			default:
				break;
			}			
		} catch (NumberFormatException e) {
			Toast.makeText(getActivity(), resources.getString(R.string.or_error),
					Toast.LENGTH_SHORT).show();
		} catch (IllegalArgumentException e) {
			Toast.makeText(getActivity(), resources.getString(R.string.or_error),
					Toast.LENGTH_SHORT).show();
		}
		updateResults();
	}

	private void showToast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The view is kept in rootView because every later lookup goes through it. It is not
		// attached to container here; the fragment manager attaches the returned view.
		rootView = inflater.inflate(R.layout.operation, container, false);

		return rootView;

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resources are cached once here and used for every later string lookup.
		resources = getResources();		
	};

	@Override
	public void onResult(boolean currentSetting) {
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The application must be GlobalVars or this cast fails. The patient is captured once here
		// and used by the listener and onResume.
		globalVars = (GlobalVars) getActivity().getApplication();
		patient = globalVars.getPatient();
		// Each label gets a click listener that shows its own hint as a short toast. hintView only
		// holds each label long enough to attach its listener.
		hintView = (TextView) rootView.findViewById(R.id.preopfastinghrshint);
		hintView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showToast(resources.getString(R.string.preopfastinghrshint));				
			}
		});
		hintView = (TextView) rootView.findViewById(R.id.peroplosshr);
		hintView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showToast(resources.getString(R.string.peroplosshrhint));				
			}
		});
		hintView = (TextView) rootView.findViewById(R.id.duration);
		hintView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showToast(resources.getString(R.string.durationhint));				
			}
		});
		hintView = (TextView) rootView.findViewById(R.id.urineoutputtxt);
		hintView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showToast(resources.getString(R.string.urineoutputhint));				
			}
		});
		hintView = (TextView) rootView.findViewById(R.id.other);
		hintView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showToast(resources.getString(R.string.otherhint));				
			}
		});
		
		hintView = (TextView) rootView.findViewById(R.id.estbloodloss);
		hintView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showToast(resources.getString(R.string.estbloodlosshint));				
			}
		});
		hintView = (TextView) rootView.findViewById(R.id.preopfastingloss);
		hintView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showToast(resources.getString(R.string.preopfastinglosshint));			
			}
		});
		hintView = (TextView) rootView.findViewById(R.id.perspirationlosstxt);
		hintView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showToast(resources.getString(R.string.peroplosshint));			
			}
		});		
		hintView = (TextView) rootView.findViewById(R.id.totallosstxt);
		hintView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showToast(resources.getString(R.string.totallosshint));			
			}
		});
		hintView = (TextView) rootView.findViewById(R.id.crystalloids31);
		hintView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showToast(resources.getString(R.string.crystalloids31hint));			
			}
		});		
		hintView = (TextView) rootView.findViewById(R.id.colloidstxt);
		hintView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showToast(resources.getString(R.string.colloidshint));			
			}
		});
		hintView = (TextView) rootView.findViewById(R.id.maintfluid_childrentxt);
		hintView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showToast(resources.getString(R.string.maintfluid_childrenhint));			
			}
		});
		hintView = (TextView) rootView.findViewById(R.id.estbloodvolume);
		hintView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showToast(resources.getString(R.string.estbloodvolumehint));			
			}
		});
		// All six inputs use the same watcher: empty text becomes "0.0" and is passed to
		// saveValue() with the field's code, so each edit saves and recomputes.
		final EditText preopFasting = (EditText) rootView
				.findViewById(R.id.preopfasting);
		preopFasting.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

				String s2 = (s.toString().length() > 0) ? s.toString() : "0.0";
				saveValue(s2, 1, preopFasting);

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		// Code 2, stored as pref_perLoss.
		final EditText perOplossView = (EditText) rootView
				.findViewById(R.id.peroploss);
		perOplossView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

				String s2 = (s.toString().length() > 0) ? s.toString() : "0.0";
				saveValue(s2, 2, perOplossView);

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		// Code 3, stored as pref_orDuration.
		final EditText duration = (EditText) rootView
				.findViewById(R.id.opduration);
		duration.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

				String s2 = (s.toString().length() > 0) ? s.toString() : "0.0";
				saveValue(s2, 3, duration);

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		// Code 4, stored as pref_bloodLoss.
		final EditText bloodLoss = (EditText) rootView
				.findViewById(R.id.bloodloss);
		bloodLoss.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

				String s2 = (s.toString().length() > 0) ? s.toString() : "0.0";
				saveValue(s2, 4, bloodLoss);

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		// Code 5, stored as pref_urineOutput.
		final EditText urineOutput = (EditText) rootView
				.findViewById(R.id.urineoutput);
		urineOutput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

				String s2 = (s.toString().length() > 0) ? s.toString() : "0.0";
				saveValue(s2, 5, urineOutput);

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		// Code 6, stored as pref_otherLosses.
		final EditText otherLosses = (EditText) rootView
				.findViewById(R.id.otherlosses);
		otherLosses.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

				String s2 = (s.toString().length() > 0) ? s.toString() : "0.0";
				saveValue(s2, 6, otherLosses);

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		// The listener is attached here, but the adapter and selection are set in onResume(). Until then
		// the spinner has no items to report.
		weightSpinner = (Spinner) rootView
				.findViewById(R.id.weightspinner);
		weightSpinner.setOnItemSelectedListener(weightSelectedListener);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Stores 1 under pref_activeTab each time this screen resumes.
		globalVars.getPrefsEditor().putInt("pref_activeTab", 1).commit();
		((TextView) rootView.findViewById(R.id.patientData))
				.setText(globalVars.describeAgeSex(resources));
		// The watchers were registered in onActivityCreated, so each setText below also runs
		// saveValue() and updateResults() for that field.
		try {
			EditText preopFasting = (EditText) rootView
					.findViewById(R.id.preopfasting);
			preopFasting.setText(globalVars.getNumberFormat().format(
					globalVars.getPrefs().getFloat("pref_preFasting", 0)));
			EditText perOploss = (EditText) rootView
					.findViewById(R.id.peroploss);
			perOploss.setText(globalVars.getNumberFormat().format(
					globalVars.getPrefs().getFloat("pref_perLoss", 0)));
			EditText duration = (EditText) rootView
					.findViewById(R.id.opduration);
			duration.setText(globalVars.getNumberFormat().format(
					globalVars.getPrefs().getFloat("pref_orDuration", 0)));
			EditText bloodloss = (EditText) rootView
					.findViewById(R.id.bloodloss);
			bloodloss.setText(globalVars.getNumberFormat().format(
					globalVars.getPrefs().getFloat("pref_bloodLoss", 0)));
			EditText urineoutput = (EditText) rootView
					.findViewById(R.id.urineoutput);
			urineoutput.setText(globalVars.getNumberFormat().format(
					globalVars.getPrefs().getFloat("pref_urineOutput", 0)));
			EditText otherloses = (EditText) rootView
					.findViewById(R.id.otherlosses);
			otherloses.setText(globalVars.getNumberFormat().format(
					globalVars.getPrefs().getFloat("pref_otherLosses", 0)));
		} catch (ClassCastException e) {
			Toast.makeText(getActivity(), resources.getString(R.string.or_error),
					Toast.LENGTH_SHORT).show();
		} catch (IllegalArgumentException e) {
			Toast.makeText(getActivity(), resources.getString(R.string.or_error),
					Toast.LENGTH_SHORT).show();
		}
		// The adult list is used above age 10. Restored positions must lie within the chosen
		// array, and the listener keeps a separate key for each list.
		if (globalVars.getPatient().getAgeYears()>10) {			
			weightAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, resources.getStringArray(R.array.weighttypes_adult));
		}
		else {
			weightAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, resources.getStringArray(R.array.weighttypes_children));
		}
		weightSpinner.setAdapter(weightAdapter);
		if (globalVars.getPatient().getAgeYears()>10) {
			weightSpinner.setSelection(globalVars.getPrefs().getInt("pref_or_preferedAdultWeight", 0));
		}
		else if (patient.getAgeGroupIndex() == 3){
			weightSpinner.setEnabled(false);
			weightSpinner.setSelection(0);
		}
		else{
			weightSpinner.setEnabled(true);				
			weightSpinner.setSelection(globalVars.getPrefs().getInt("pref_or_preferedChildrensetPatietndataWeight", 0));
		}
		weightAdapter.notifyDataSetChanged();
		// The listener, not this method, sets weight. This call therefore uses the weight last
		// chosen, which is 0.0 before any choice has been reported.
		updateResults();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
