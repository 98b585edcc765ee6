/*
 * Computes respiratory values in a dialog and shows them as the user types: an expected
 * alveolar-arterial oxygen gradient from the patient's age, a measured gradient from the alveolar
 * gas equation, arterial and venous oxygen content, and a Fick cardiac output. Each input is an
 * EditText, most with a unit Spinner. The watcher or spinner listener for an input parses the
 * text, converts it to the unit the formulas use, stores it in a field, saves the raw text or
 * spinner position to the shared preferences, and calls recalculate(). onCreate must run first,
 * because it fetches globalVars. onCreateView then inflates rootView, and onActivityCreated looks
 * up views in it, attaches the listeners and restores saved values. onResume and onUpdateFinished
 * keep the patient's age current.
 */
package com.obvozo.aneiv.ng.lite;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * The Respiratory fragment is used for respi tools calculations.
 */
public class RespiratoryFragment extends DialogFragment 
		implements WeightSpinnerListener.OnWeightChangedListener {
	/**
	 * Set in onCreateView. Read later by the hint toasts and the help text in onActivityCreated,
	 * so it must be set before any of those run.
	 */
	Resources resources;
	/**
	 * Inflated only once and kept. Every findViewById in this class goes through it, so
	 * recalculate() cannot run before onCreateView.
	 */
	View rootView = null;
	/**
	 * The application object, cast in onCreate. It supplies the number format used for display and
	 * storage, the preferences and their editor, and the current patient.
	 */
	GlobalVars globalVars;
	
	/**
	 * Scratch value shared by every listener. Each listener writes it right before reading it, so
	 * outside a listener it only holds whatever the last listener parsed.
	 */
	private double inputValue;
	
	/**
	 * Age in whole years, read from the patient in onResume and onUpdateFinished. It is the only
	 * input of the expected gradient.
	 */
	private int age;;
	/**
	 * Elevation as typed, before unit conversion. Only the elevation text watcher uses it; the
	 * elevation spinner listener goes through inputValue instead.
	 */
	private double elevationInput;
	
	/**
	 * Stored as a percentage, as is svo2; updateContentValues divides both by 100.
	 */
	private double sao2;
	private double o2Consumption;
	/**
	 * Always in metres after conversion, whichever unit the elevation spinner shows. temperatureC
	 * is likewise always Celsius.
	 */
	private double elevationM;
	private double temperatureC;
	/**
	 * A fraction, not a percent. With the percent unit selected, an entry of 21 is stored as 0.21.
	 */
	private double fio2;
	/**
	 * Like pao2 and pvo2, this holds the value after UnitConverter.convertPressure has converted
	 * it from the unit selected in its spinner.
	 */
	private double pco2;
	/**
	 * Taken as typed, with no unit conversion. The measured gradient divides by it twice, so a
	 * value of 0 gives a non-finite result.
	 */
	private double respiratoryQuotient;
	private double hemoglobin;
	private double pao2;
	private double svo2;
	/**
	 * cao2 and cvo2 are written by updateContentValues and read straight afterwards by
	 * recalculate() for the cardiac output.
	 */
	private double cao2;	
	private double pvo2;
	private double cvo2;


	
	
	 /**
	  * Every input listener calls this. The content values must be computed before the cardiac
	  * output because that step reads cao2 and cvo2. For example, Hb 15, SaO2 98, PaO2 100, SvO2
	  * 75 and PvO2 40 give CaO2 200.08 and CvO2 151.99. With an O2 consumption of 250, that is 250
	  * / 48.09 ≈ 5.20. When the two contents are equal the division is by zero and the displayed
	  * value is not finite.
	  */
	 private void recalculate(){
		// Expected A-a Gradient
		updateExpectedAaGradient();

		// Measured A-a Gradient
		updateMeasuredAaGradient();
		
		
		// Calculate CaO2 and CvO2
		updateContentValues();
		
		// Cardiac Output = O2Consumption / (CaO2 - CvO2)
		((TextView) rootView.findViewById(R.id.tool_respiratory_cardiacoutput_result)).setText(globalVars.getNumberFormat().format(o2Consumption / (cao2 - cvo2)));
		
	 }

	
    
    
    /**
	 * Calculates the expected difference between alveolar and arterial oxygen tension (A-a Gradient) in resting normal lungs
	 * and displays the result.
	 */
    
	private void updateExpectedAaGradient() {
		// Computed from age only. Example: age 40 → 2.5 + 8.4 = 10.9; age 0 → 2.5. age is
		// refreshed in onResume() and onUpdateFinished().
		float expectedA_aPo2Gradient = 2.5f + .21f * age;

		
		// The spinner beside the result only picks the display unit. The gradient is computed in
		// the base unit and converted for display by convertPressureFromBase with the spinner
		// position.
		TextView expectedAagView = (TextView) rootView.findViewById(R.id.tool_respiratory_expected_aag);
		Spinner expectedAagSpinnerView = (Spinner) rootView.findViewById(R.id.tool_respiratory_expected_aag_result);

		expectedAagView.setText(globalVars.getNumberFormat().format(
				UnitConverter.convertPressureFromBase(
						expectedAagSpinnerView.getSelectedItemPosition(),
						expectedA_aPo2Gradient)));
	}
	
	
	
    

	/**
	 * Calculates tha actual difference between alveolar and arterial oxygen tension (A-a Gradient) based on the control patient data
	 * and displays the result.
	 * FiO2 and PaO2 (Fraction of inspired oxygen)
	 */ 
    
	private void updateMeasuredAaGradient() {
		// The result spinner works the same way as for the expected gradient: the value is
		// computed in base units and converted only for display.
		TextView measuredAagView = (TextView) rootView.findViewById(R.id.tool_respiratory_measured_aag);
		Spinner measuredAagSpinnerView = (Spinner) rootView.findViewById(R.id.tool_respiratory_measured_aag_result);

		// The inspired O2 pressure scales 760 by exp(-metres/7000) and 47 by exp((°C-37)/18.4).
		// That is multiplied by FiO2, PaCO2/RQ is subtracted, the FiO2 correction term is added,
		// and PaO2 is subtracted. At 0 m and 37 °C with FiO2 0.21, PCO2 40, RQ 0.8 and PaO2 90:
		// 713*0.21 = 149.73, minus 50, plus 2.1, minus 90, gives 11.83.
		double measuredA_aPo2Gradient = ((760.0f * Math.exp(-elevationM / 7000.0f) - 47.0f * Math.exp((temperatureC - 37.0f) / 18.4)) * fio2)
				- (pco2 / respiratoryQuotient) + (pco2 * fio2 * (1.0f - respiratoryQuotient) / respiratoryQuotient) - pao2;

		measuredAagView.setText(globalVars.getNumberFormat().format(
				UnitConverter.convertPressureFromBase(
						measuredAagSpinnerView.getSelectedItemPosition(),
						measuredA_aPo2Gradient)));
	}
	
	
	
	

	/**
	 * Gets the current SaO2 and PaO2 and HGB to calculate CaO2 Hufner's Constant associated with 100% Sat
	 * 
	 * Gets the current PvO2 SvO2 and HBG to calculate CvO2 Hufner's Constant associated with 100% Sat 
	 * 
	 */    
	private void updateContentValues() {
		// Both views are filled on every call, even if only one input changed.
		TextView cao2View = (TextView) rootView.findViewById(R.id.tool_respiratory_measured_cao2);
		TextView cvo2View = (TextView) rootView.findViewById(R.id.tool_respiratory_measured_cvo2);

		// bound O2 (Hb * 13.4 * saturation) plus dissolved O2 (0.031 * partial pressure)
		cao2 = hemoglobin * 13.4 * (sao2 / 100.0) + pao2 * 0.031;
		// The venous content uses the same constants as the arterial one. With Hb 15, SvO2 75 and
		// PvO2 40: 150.75 + 1.24 = 151.99.
		cvo2 = hemoglobin * 13.4 * (svo2 / 100.0) + pvo2 * 0.031;
		
		cao2View.setText(globalVars.getNumberFormat().format(cao2));
		cvo2View.setText(globalVars.getNumberFormat().format(cvo2));
	}
	
	
    
    /**
	 * Displays the tool view and set the actionbar title.
	 * @param savedInstanceState Parameter not used.
	 * @return The View of the fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		// A later call reuses the kept view instead of inflating a new one, so listeners and
		// entered values stay attached to it.
		if (rootView == null)
			rootView = inflater
					.inflate(R.layout.tool_respiratory, container, false);
		
			// Sets the title on the dialog window.
			getDialog().setTitle(getResources().getString(
						R.string.tool_respiratory_title));
		resources = getResources();
		
		return rootView;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Applies a light full theme to the dialog window.
		setStyle(STYLE_NORMAL, android.R.style.Theme_Light);
		
		// Every later callback relies on this cast application object for preferences, formatting
		// and patient data.
		globalVars=(GlobalVars)getActivity().getApplication();
    }

	/**
	 * Recalculates when the patient data changed.
	 */
	@Override
	public void onUpdateFinished(boolean patientChanged) {
		// The age is refreshed on every update, but the results are recomputed only when the
		// patient changed.
		age = globalVars.getPatient().getAgeYears();
		if(patientChanged)
			this.recalculate();
	}
	
	
	
	/**
	 * Called once the all views are created and sets the default values.
	 * @param savedInstanceState Parameter not used.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// These views are final so the anonymous listeners below can capture them. The watchers
		// and the spinner listeners of the same input share them.
		final EditText tempEdit =            (EditText) rootView.findViewById(R.id.tool_respiratory_temp);
		final EditText elevationEdit =       (EditText) rootView.findViewById(R.id.tool_respiratory_elevation);
		final EditText io2Edit =             (EditText) rootView.findViewById(R.id.tool_respiratory_io2);
		final EditText pco2Edit =            (EditText) rootView.findViewById(R.id.tool_respiratory_pco2);
		final EditText respqEdit =           (EditText) rootView.findViewById(R.id.tool_respiratory_respq);
		final EditText pao2Edit =            (EditText) rootView.findViewById(R.id.tool_respiratory_pao2);
		final EditText sao2Edit =       	 (EditText) rootView.findViewById(R.id.tool_respiratory_sao2);
		final EditText svo2Edit =  		 	 (EditText) rootView.findViewById(R.id.tool_respiratory_svo2);
		final EditText pvo2Edit =  		 	 (EditText) rootView.findViewById(R.id.tool_respiratory_pvo2);
		final EditText hbEdit =  		 	 (EditText) rootView.findViewById(R.id.tool_respiratory_hb_concentration);
		final EditText o2ConsumptionEdit =   (EditText) rootView.findViewById(R.id.tool_respiratory_02consumption);
		

		
		// Each unit spinner gets its saved position before its listener is attached; position 0 is
		// used when nothing was saved.
		final Spinner gradientTempSpinner =      (Spinner) rootView.findViewById(R.id.tool_respiratory_gradient_temp_spinner);
		gradientTempSpinner.setSelection(globalVars.getPrefs().getInt("pref_toolRespiratoryGradientTempSpinner", 0));
		
		gradientTempSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Changing the unit re-reads the current text and converts it again, because the
				// number in the field stays the same. For example, 98.6 read as Fahrenheit gives
				// 5/9 * 66.6 = 37.0 °C.
				inputValue = UnitConverter.parseDouble(tempEdit.getText().toString());

				if (gradientTempSpinner.getSelectedItemPosition() == 1) { // Fahrenheit
					temperatureC = 5.0 / 9.0 * (inputValue - 32.0);
				} else {
					temperatureC = inputValue;
				}

				// commit() writes the position synchronously, so it is restored the next time
				// onActivityCreated runs.
				globalVars.getPrefsEditor().putInt("pref_toolRespiratoryGradientTempSpinner", position).commit();

				recalculate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		
		final Spinner elevationSpinner =             (Spinner) rootView.findViewById(R.id.tool_respiratory_gardient_elevation_spinner);
		elevationSpinner.setSelection(globalVars.getPrefs().getInt("pref_toolRespiratorySpinner", 0));
		
		elevationSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				inputValue = UnitConverter.parseDouble(elevationEdit.getText().toString());
				
				// Position 0 keeps the value, position 1 multiplies it by 1000 and position 2 by
				// 0.3048, the feet-to-metre factor; 1500 at position 2 gives 457.2. Any other
				// position leaves elevationM unchanged.
				switch(position) {
					case 0:
						elevationM = inputValue;
						break;
					
					case 1:
						elevationM = inputValue * 1000;
						break;
					
					case 2:
						elevationM = inputValue * .3048;
						break;
				}
				
				globalVars.getPrefsEditor().putInt("pref_toolRespiratorySpinner", position).commit();

				recalculate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		
		final Spinner io2Spinner =           (Spinner) rootView.findViewById(R.id.io2_spinner);
		io2Spinner.setSelection(globalVars.getPrefs().getInt("pref_toolRespiratoryIo2Spinner", 0));
		
		io2Spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				inputValue = UnitConverter.parseDouble(io2Edit.getText().toString());
				
				// Percent is position 0: 40 becomes 0.40. Any other position takes the entry as a
				// fraction already.
				if(position == 0) { // percent
					fio2 = inputValue / 100.0f;
				} else {
					fio2 = inputValue;
				}
				globalVars.getPrefsEditor().putInt("pref_toolRespiratoryIo2Spinner", position).commit();

				recalculate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		
		final Spinner pco2Spinner =          (Spinner) rootView.findViewById(R.id.pco2_spinner);
		pco2Spinner.setSelection(globalVars.getPrefs().getInt("pref_toolRespiratoryPco2Spinner", 0));
		
		pco2Spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				inputValue = UnitConverter.parseDouble(pco2Edit.getText().toString());
				// convertPressure maps the entered value from the spinner's unit to the unit the
				// formulas use; pao2 and pvo2 follow the same rule below.
				pco2 = UnitConverter.convertPressure(position, inputValue);
				
				globalVars.getPrefsEditor().putInt("pref_toolRespiratoryPco2Spinner", position).commit();

				recalculate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		
		final Spinner respqSpinner =         (Spinner) rootView.findViewById(R.id.respq_spinner);
		respqSpinner.setSelection(globalVars.getPrefs().getInt("pref_toolRespiratoryRespqSpinner", 0));
		
		respqSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				inputValue = UnitConverter.parseDouble(respqEdit.getText().toString());
				// The spinner position does not change the value here; it is only saved and
				// triggers a recalculation.
				respiratoryQuotient = inputValue;
				
				globalVars.getPrefsEditor().putInt("pref_toolRespiratoryRespqSpinner", position).commit();

				recalculate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		
		
		final Spinner pao2Spinner =          (Spinner) rootView.findViewById(R.id.pao2_spinner);
		pao2Spinner.setSelection(globalVars.getPrefs().getInt("pref_toolRespiratoryPao2Spinner", 0));
		
		pao2Spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				inputValue = UnitConverter.parseDouble(pao2Edit.getText().toString());
				pao2 = UnitConverter.convertPressure(position, inputValue);
				
				globalVars.getPrefsEditor().putInt("pref_toolRespiratoryPao2Spinner", position).commit();

				recalculate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		
		final Spinner pvo2Spinner =          (Spinner) rootView.findViewById(R.id.pvo2_spinner);
		// Unlike the other input spinners, this one falls back to position 3 when no position was
		// saved.
		pvo2Spinner.setSelection(globalVars.getPrefs().getInt("pref_toolRespiratoryPvo2Spinner", 3));
		
		pvo2Spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				inputValue = UnitConverter.parseDouble(pvo2Edit.getText().toString());
				pvo2 = UnitConverter.convertPressure(position, inputValue);
				
				globalVars.getPrefsEditor().putInt("pref_toolRespiratoryPvo2Spinner", position).commit();

				recalculate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		
		final Spinner expectedAagSpinner =   (Spinner) rootView.findViewById(R.id.tool_respiratory_expected_aag_result);
		expectedAagSpinner.setSelection(globalVars.getPrefs().getInt("pref_toolRespiratoryAAGradientExpectedSpinner", 0));
		
		expectedAagSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Only the display unit changed, so only this one result is redrawn; the inputs
				// and the other results are left as they are.
				globalVars.getPrefsEditor().putInt("pref_toolRespiratoryAAGradientExpectedSpinner", position).commit();
				updateExpectedAaGradient();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// Same pattern as the expected gradient spinner, but only updateMeasuredAaGradient is
		// rerun.
		final Spinner measuredAagSpinner =   (Spinner) rootView.findViewById(R.id.tool_respiratory_measured_aag_result);
		measuredAagSpinner.setSelection(globalVars.getPrefs().getInt("pref_toolRespiratoryAAGradientMeasuredSpinner", 0));
		
		measuredAagSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				globalVars.getPrefsEditor().putInt("pref_toolRespiratoryAAGradientMeasuredSpinner", position).commit();
				updateMeasuredAaGradient();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		
		// afterTextChanged runs on every edit and on every programmatic setText, so typing updates
		// all results immediately.
		tempEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				inputValue = UnitConverter.parseDouble(s.toString());

				// When parsing yields NaN, the default "37" is written into the field.
				if (Double.isNaN(inputValue)) {
					tempEdit.setText("37");
				}

				// The conversion uses the spinner's current position, matching the spinner
				// listener.
				if (gradientTempSpinner.getSelectedItemPosition() == 1) { // Fahrenheit
					temperatureC = 5.0 / 9.0 * (inputValue - 32.0);
				} else {
					temperatureC = inputValue;
				}
				
				// The entered number is saved, not the Celsius value, so the restored text still
				// matches the restored unit.
				globalVars.getPrefsEditor().putString("pref_toolRespiratoryTemp", globalVars.getNumberFormat().format(inputValue)).commit();
				
				recalculate();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		// The restoring setText fires the watcher at once, which converts, saves and recalculates.
		// Fields restored later are still 0.0 during these early passes, so the results are only
		// complete after the last restore below.
		tempEdit.setText(globalVars.getPrefs().getString("pref_toolRespiratoryTemp", "37"));
		
		final TextView elevation_TextView =  (TextView) rootView.findViewById(R.id.tool_respiratory_elevation_text);
		// Tapping an input's label shows its hint as a toast; the other labels below work the same
		// way.
		elevation_TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UnitConverter.showToast(resources.getString(R.string.tool_respiratory_elevation_hint), rootView.getContext());
			}
		});
		
		
		elevationEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// The parsed value goes into elevationInput rather than inputValue; the stored
				// text and the conversion both use it.
				elevationInput = UnitConverter.parseDouble(s.toString());

				if (Double.isNaN(elevationInput)) {
					elevationEdit.setText("0");
				}
				// Same mapping as the elevation spinner listener.
				switch(elevationSpinner.getSelectedItemPosition()) {
					case 0:
						elevationM = elevationInput;
						break;
					
					case 1:
						elevationM = elevationInput * 1000;
						break;
					
					case 2:
						elevationM = elevationInput * .3048;
						break;
				}
				// store the entered value, not the converted one, as it is restored into the input field
				globalVars.getPrefsEditor().putString("pref_toolRespiratoryElevation", globalVars.getNumberFormat().format(elevationInput)).commit();

				recalculate();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		// Restoring the saved elevation runs the watcher above, so elevationM is set from the
		// saved text and the current spinner unit.
		elevationEdit.setText(globalVars.getPrefs().getString("pref_toolRespiratoryElevation", "0"));
		
		
		final TextView io2_TextView =        (TextView) rootView.findViewById(R.id.tool_respiratory_io2_text);
		io2_TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UnitConverter.showToast(resources.getString(R.string.tool_respiratory_ioo2_hint), rootView.getContext());
			}
		});
		
		io2Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				inputValue = UnitConverter.parseDouble(s.toString());

				if (Double.isNaN(inputValue)) {
					io2Edit.setText("21");
				}

				// The same percent-or-fraction choice as in the FiO2 spinner listener.
				if (io2Spinner.getSelectedItemPosition() == 0) { // percent
					fio2 = inputValue / 100.0f;
				} else {
					fio2 = inputValue;
				}
				
				globalVars.getPrefsEditor().putString("pref_toolRespiratoryIo2", String.valueOf(globalVars.getNumberFormat().format(inputValue))).commit();
				
				recalculate();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		// Restoring the saved text runs the watcher above, so fio2 is set from it right away.
		io2Edit.setText(globalVars.getPrefs().getString("pref_toolRespiratoryIo2", "21"));
		
		
		final TextView pco2_TextView =       (TextView) rootView.findViewById(R.id.tool_respiratory_pco2_text);
		pco2_TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UnitConverter.showToast(resources.getString(R.string.tool_respiratory_pco2_hint), rootView.getContext());
			}
		});
		
		pco2Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				inputValue = UnitConverter.parseDouble(s.toString());

				if (Double.isNaN(inputValue)) {
					pco2Edit.setText("0");
				}

				// The current spinner position picks the unit, so typing and unit changes give the
				// same stored pressure.
				pco2 = UnitConverter.convertPressure(pco2Spinner.getSelectedItemPosition(), inputValue);
				globalVars.getPrefsEditor().putString("pref_toolRespiratoryPco2", globalVars.getNumberFormat().format(inputValue)).commit();

				recalculate();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		pco2Edit.setText(globalVars.getPrefs().getString("pref_toolRespiratoryPco2", "0"));
		
		
		final TextView respq_TextView =      (TextView) rootView.findViewById(R.id.tool_respiratory_respq_text);
		respq_TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UnitConverter.showToast(resources.getString(R.string.tool_respiratory_resp_quot_hint), rootView.getContext());
			}
		});
		
		respqEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				inputValue = UnitConverter.parseDouble(s.toString());

				if (Double.isNaN(inputValue)) {
					respqEdit.setText("0");
				}

				// Used directly as a divisor in updateMeasuredAaGradient, with no range check.
				respiratoryQuotient = inputValue;
				globalVars.getPrefsEditor().putString("pref_toolRespiratoryRespq", globalVars.getNumberFormat().format(inputValue)).commit();

				recalculate();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		// When nothing was saved, the respiratory quotient starts at 0.8.
		respqEdit.setText(globalVars.getPrefs().getString("pref_toolRespiratoryRespq", "0.8"));
		
		
		final TextView pao2_TextView =       (TextView) rootView.findViewById(R.id.tool_respiratory_pao2_text);
		pao2_TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UnitConverter.showToast(resources.getString(R.string.tool_respiratory_pao2_hint), rootView.getContext());
			}
		});
		
		pao2Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				inputValue = UnitConverter.parseDouble(s.toString());

				if (Double.isNaN(inputValue)) {
					pao2Edit.setText("0");
				}

				// Converted from the pao2 spinner's unit. updateMeasuredAaGradient subtracts it,
				// and updateContentValues uses it for the dissolved O2 term.
				pao2 = UnitConverter.convertPressure(pao2Spinner.getSelectedItemPosition(), inputValue);
				globalVars.getPrefsEditor().putString("pref_toolRespiratoryPao2", globalVars.getNumberFormat().format(inputValue)).commit();

				recalculate();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		pao2Edit.setText(globalVars.getPrefs().getString("pref_toolRespiratoryPao2", "0"));
		
		
		final TextView sao2_TextView =       (TextView) rootView.findViewById(R.id.tool_respiratory_sao2_text);
		sao2_TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UnitConverter.showToast(resources.getString(R.string.tool_respiratory_sao2_hint), rootView.getContext());
			}
		});
		
		sao2Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				inputValue = UnitConverter.parseDouble(s.toString());

				if (Double.isNaN(inputValue)) {
					sao2Edit.setText("0");
				}

				// Kept as a percentage; updateContentValues divides it by 100.
				sao2 = inputValue;
				globalVars.getPrefsEditor().putString("pref_toolRespiratorySao2", globalVars.getNumberFormat().format(inputValue)).commit();

				recalculate();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		sao2Edit.setText(globalVars.getPrefs().getString("pref_toolRespiratorySao2", "0"));
		
		
		final TextView svo2_TextView =  	  (TextView) rootView.findViewById(R.id.tool_respiratory_svo2_text);
		svo2_TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UnitConverter.showToast(resources.getString(R.string.tool_respiratory_svo2_hint), rootView.getContext());
			}
		});
		
		svo2Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				inputValue = UnitConverter.parseDouble(s.toString());

				if (Double.isNaN(inputValue)) {
					svo2Edit.setText("0");
				}

				// Kept as a percentage, just like sao2.
				svo2 = inputValue;
				globalVars.getPrefsEditor().putString("pref_toolRespiratorySvo2", globalVars.getNumberFormat().format(inputValue)).commit();

				recalculate();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		svo2Edit.setText(globalVars.getPrefs().getString("pref_toolRespiratorySvo2", ""));
		
		
		final TextView hb_TextView =         (TextView) rootView.findViewById(R.id.tool_respiratory_hb_concentration_text);
		hb_TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UnitConverter.showToast(resources.getString(R.string.tool_respiratory_hb_hint), rootView.getContext());
			}
		});
		
		hbEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				inputValue = UnitConverter.parseDouble(s.toString());

				// default
				hemoglobin = 0.0;
				
				
				// A NaN parse result puts "0" into the field.
				if (Double.isNaN(inputValue)) {
					hbEdit.setText("0");
				}

				// Hemoglobin is taken as typed and multiplied by 13.4 in both content values.
				hemoglobin = inputValue;
				globalVars.getPrefsEditor().putString("pref_toolHBConcentration", globalVars.getNumberFormat().format(inputValue)).commit();

				recalculate();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		hbEdit.setText(globalVars.getPrefs().getString("pref_toolHBConcentration", ""));
		
		final TextView pvo2_TextView =       (TextView) rootView.findViewById(R.id.tool_respiratory_pvo2_text);
		pvo2_TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UnitConverter.showToast(resources.getString(R.string.tool_respiratory_pvo2_hint), rootView.getContext());
			}
		});
		
		pvo2Edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				inputValue = UnitConverter.parseDouble(s.toString());

				if (Double.isNaN(inputValue)) {
					pvo2Edit.setText("0");
				}

				// Converted with the pvo2 spinner's position, which defaults to 3 rather than 0.
				pvo2 = UnitConverter.convertPressure(pvo2Spinner.getSelectedItemPosition(), inputValue);
				globalVars.getPrefsEditor().putString("pref_toolRespiratoryPvo2", globalVars.getNumberFormat().format(inputValue)).commit();

				recalculate();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		// Restoring the saved text runs the watcher above and sets pvo2 from it.
		pvo2Edit.setText(globalVars.getPrefs().getString("pref_toolRespiratoryPvo2", "250"));
		
		
		
		// O2 consumption has no unit spinner. The parsed value is the numerator of the cardiac
		// output in recalculate().
		o2ConsumptionEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				inputValue = UnitConverter.parseDouble(s.toString());

				if (Double.isNaN(inputValue)) {
					o2ConsumptionEdit.setText("250");
				}

				// Stored as typed and read only by the cardiac output division.
				o2Consumption = inputValue;
				globalVars.getPrefsEditor().putString("pref_toolRespiratoryO2consumption", globalVars.getNumberFormat().format(inputValue)).commit();

				recalculate();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		// When nothing was saved, the default is 250.
		o2ConsumptionEdit.setText(globalVars.getPrefs().getString("pref_toolRespiratoryO2consumption", "250"));
		
		// The result labels also show hints when tapped, but they have no input of their own.
		final TextView expectedAag_TextView =       (TextView) rootView.findViewById(R.id.tool_respiratory_expected_aag_text);
		expectedAag_TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UnitConverter.showToast(resources.getString(R.string.tool_respiratory_expected_aa_hint), rootView.getContext());
			}
		});
		
		final TextView measuredAag_TextView =       (TextView) rootView.findViewById(R.id.tool_respiratory_measured_aag_text);
		measuredAag_TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UnitConverter.showToast(resources.getString(R.string.tool_respiratory_measured_aa_hint), rootView.getContext());
			}
		});
		
		final TextView cao2_TextView =       (TextView) rootView.findViewById(R.id.tool_respiratory_cao2_text);
		cao2_TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UnitConverter.showToast(resources.getString(R.string.tool_respiratory_cao2_hint), rootView.getContext());
			}
		});
		
		final TextView cvo2_TextView =       (TextView) rootView.findViewById(R.id.tool_respiratory_cvo2_text);
		cvo2_TextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UnitConverter.showToast(resources.getString(R.string.tool_respiratory_cvo2_hint), rootView.getContext());
			}
		});
		
		
		//getting actual patient data and put it into screen.
		((TextView) rootView.findViewById(R.id.patientData)).setText(globalVars.describePatient(globalVars.getPatient().getWeightKg(),resources));
		//inserting help text
		TextView helpText = ((TextView) rootView.findViewById(R.id.respiratorHelpText));
				
		// The help string is parsed as HTML, and LinkMovementMethod makes any links in it respond
		// to taps.
		helpText.setText(Html.fromHtml(resources.getString(R.string.help_text_Respiratory)));
		helpText.setMovementMethod(LinkMovementMethod.getInstance());
		
	}
	
	/**
	 * Loads the patient's age.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		// Only the age is refreshed here, with no recalculation. The expected gradient shown is
		// updated the next time any listener calls recalculate().
		age = globalVars.getPatient().getAgeYears();
	}
	
	
}
