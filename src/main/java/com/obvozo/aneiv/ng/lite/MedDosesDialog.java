/*
 * Opens a full-screen dialog that lists weight-based doses and volumes for one medication and one
 * patient. onClick builds the dialog, works out the patient's weight and sets the column headers
 * for the medication's route. It then calls buildDoseRows, which reads weightKg and doseTable from
 * the fields onClick has just set. With a nonzero step, rows run upward from the minimum per-kg
 * value until a maximum or total cap is reached; without a step, a single row is shown.
 */
package com.obvozo.aneiv.ng.lite;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class MedDosesDialog implements View.OnClickListener {
	private ConversionState patientWeight;
	GlobalVars globals;
	Activity activity;
	Medication medication;
	Patient patient;
	TableLayout doseTable;
	Resources resources;
	private double weightKg = 0;

	public MedDosesDialog(Activity activity, Patient patient,
			Medication medication, int weightType) {
		this.globals = (GlobalVars)activity.getApplication();
		this.activity = activity;
		this.medication = medication;
		this.patient  = patient;
		resources = activity.getResources();
	}

	/**
	 * Builds one table row per dose. Each row shows the per-kg value, the dose in its display unit
	 * and the volume in mL. The result is added to doseTable, which must already be assigned.
	 */
	private TableLayout buildDoseRows() {
		int ageYears = patient.getAgeYears();
		int timeFactor = medication.getTimeFactor();
		int route = medication.getRoute();
		double conversionFactor = medication.getConversionFactor();
		double medConc = medication.getMedConc();
		double mL = 0;
		// Each age-dependent limit is read through floatValue, so it carries only float precision
		// even though it is stored in a double.
		double minValue = medication.getMinValue(ageYears).floatValue();
		double maxValue = medication.getMaxValue(ageYears).floatValue();
		double stepValue = medication.getStepValue(ageYears).floatValue();
		double totalValue = medication.getMaxTotalValue(ageYears).floatValue();
		// The walk starts at the minimum per-kg value; for example, a minimum of 0.1 and a weight
		// of 20 kg give a first dose of 2.
		double concKg = medication.getMinValue(ageYears).floatValue();
		double dose = concKg * weightKg;
        String unit = medication.getDisplayUnit();
		if (stepValue != 0) {
			double max;
			// When no maximum per-kg value is set, the ceiling is the starting dose itself.
			if (maxValue == 0)
				max = dose;
			else
				max = maxValue * weightKg;
			double total = totalValue;
			// Without a total cap, the total bound falls back to the same ceiling as max.
			if (totalValue == 0)
				total = max;
			// -1 marks a row capped at the total dose
			double concShown = 0;
			int rowPosition = 0;
			boolean reachedLimit = false;
			String doseString = "";
			String lastDoseString = "";
			// A zero weight makes every dose 0, so only one row is drawn before the break on
			// reachedLimit.
			if (weightKg == 0)
				reachedLimit = true;
			// also stops once the formatted dose repeats the previous row
			while ((Double.compare(dose, max) <= 0 || Double.compare(dose, total) <= 0)
					&& !lastDoseString.equals(globals.getNumberFormat().format(dose))) {
				TableRow row = (TableRow)LayoutInflater.from(activity).inflate(R.layout.tablerow_med_list, null);
				// The check comes before the increment, so the first row keeps the default
				// background and every second row after it is tinted.
				if (rowPosition%2 != 0) {
					row.setBackgroundColor(resources.getColor(R.color.cycle_bg_color_meds));
				}
				rowPosition++;
				double rowConversionFactor;
				String rowUnit;
				// Doses of 1000 or more are shown in the denominator unit. The conversion factor
				// is divided by 1000 along with the dose, so the volume does not change: 2500
				// becomes 2.5, and mL = 2.5 / (medConc × factor/1000) = 2500 / (medConc × factor).
				if (dose >= 1000) {
                    rowUnit = medication.getDisplayDenominator();
					rowConversionFactor = conversionFactor/1000;
					dose = dose/1000;
				} else {
					rowUnit = unit;
					rowConversionFactor = conversionFactor;
				}
				// The loop condition compares the next dose's formatted text against this value,
				// so two doses that format alike end the walk.
				lastDoseString = globals.getNumberFormat().format(dose);
				// Route values other than 0 and 1 match no case, leaving mL, doseString and
				// concShown as the previous row set them.
				switch (route) {
				case 0:
					// When a total cap exists and weight × per-kg value exceeds it, the row shows
					// the cap itself. Its volume uses the unscaled conversion factor, and the row
					// is marked as the last one. For example, 20 kg × 0.5 = 10 against a cap of 8
					// shows 8 and "MAX".
					if (totalValue > 0) {
						double calc = weightKg * concKg;
						if (calc > totalValue){
							concShown = -1;
							doseString = globals.getNumberFormat().format(totalValue);
							mL = totalValue / (medConc * conversionFactor);
							reachedLimit = true;
							rowUnit = unit;
							break;
						}
					}
					mL = dose / (medConc * rowConversionFactor);
					doseString = lastDoseString;
					concShown = concKg;
					break;
				case 1:
					// Category 103 computes the volume without timeFactor, as route 0 does. Other
					// infusions multiply by timeFactor: a dose of 2 with timeFactor 60, medConc 1
					// and factor 1 gives 120.
					if (medication.getCatId() == 103) {
						mL = dose / (medConc * rowConversionFactor);
						doseString = lastDoseString;
						concShown = concKg;
						break;
					}
					mL = (dose * timeFactor / (medConc * rowConversionFactor));
					doseString = lastDoseString;
					concShown = concKg;
					break;
				}
				if (concShown == -1) {
					((TextView)row.findViewById(R.id.tableRow_MedsDialog_concKg)).setText("MAX");
				}
				else
				{
					((TextView)row.findViewById(R.id.tableRow_MedsDialog_concKg)).setText(globals.getNumberFormat().format(concShown));
				}
				((TextView)row.findViewById(R.id.tableRow_MedsDialog_dose)).setText(doseString + " " + rowUnit);
				((TextView)row.findViewById(R.id.tableRow_MedsDialog_ml)).setText(globals.getNumberFormat().format(mL)+" "+resources.getString(R.string.ml));
				doseTable.addView(row);

				// A row that hit a cap is always the last one, because the break comes after the
				// row has been added.
				if (reachedLimit)
					break;
				// Step, then clamp. With minimum 0.1, step 0.1, max 0.3 and 20 kg, the rows are 2
				// and 4. The next dose comes out at about 6, reaches max, is set to max with
				// concKg set to maxValue, and is drawn as the final row.
				concKg = concKg + stepValue;
				dose = weightKg * concKg;
				if (Double.compare(dose, max) >= 0 && Double.compare(max, 0) > 0) {
					dose = max;
					concKg = maxValue;
					reachedLimit = true;
				}
				// weightKg cannot be 0 here, since a zero weight always breaks out of the loop
				// before this division is reached.
				if (Double.compare(dose, totalValue) >= 0 && Double.compare(totalValue, 0) > 0) {
					dose = totalValue;
					concKg = totalValue / weightKg;
					reachedLimit = true;
				}
			}
		}
		else
		{
			// With no step, the table gets exactly one row.
			TableRow row = (TableRow)LayoutInflater.from(activity).inflate(R.layout.tablerow_med_list, null);

			// The dose is capped at totalValue only when a positive total is set.
			if ((dose > totalValue) && (totalValue > 0))
				dose = totalValue;
			String doseUnit;
			if (dose >= 1000)
			{
				dose = dose/1000;
                doseUnit = medication.getDisplayDenominator();
				conversionFactor = conversionFactor/1000;
			}
			else
			{
				doseUnit = unit;
			}

            // A total with no minimum shows "MAX" and takes its volume from the total. Otherwise
            // the volume comes from the dose, and totalValue is overwritten with that dose so the
            // dose column below prints it.
            if ((totalValue > 0) && minValue == 0) {
                minValue = -1.0d;
                mL = totalValue / (medConc * conversionFactor);
            }
            else
            {
                mL = dose / (medConc * conversionFactor);
                totalValue = dose;
            }

            if (minValue == -1) {
                ((TextView)row.findViewById(R.id.tableRow_MedsDialog_concKg)).setText("MAX");
            }
            else
            {
                ((TextView)row.findViewById(R.id.tableRow_MedsDialog_concKg)).setText(globals.getNumberFormat().format(minValue)+" "+unit);
            }
			((TextView)row.findViewById(R.id.tableRow_MedsDialog_dose)).setText(globals.getNumberFormat().format(totalValue) + " " + doseUnit);

			((TextView)row.findViewById(R.id.tableRow_MedsDialog_ml)).setText(globals.getNumberFormat().format(mL)+" "+resources.getString(R.string.ml));
			doseTable.addView(row);
		}
		// Returns the same table held in the field; onClick does not use the return value.
		return doseTable;
	}

	@Override
	public void onClick(View view) {
		// Each click builds a new dialog from scratch.
		Dialog dialog = new Dialog(activity);
		String doseSuffix = medication.getTimeUnit();
		TextView text;
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.alpha = 0;

		// The window's current attributes are copied and then widened to fill the screen. They are
		// applied only after the content has been set, just before the dialog is shown.
		params.copyFrom(dialog.getWindow().getAttributes());
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.setContentView(R.layout.show_med_doses);
		dialog.setCancelable(true);
		dialog.setTitle(medication.getMedName() + " "
				+ globals.getNumberFormat().format(medication.getMedConc()) + " "
				+ medication.getConcUnit() + "/" + resources.getString(R.string.ml));
		// The weight type is chosen per age group. weightKg must be set before buildDoseRows,
		// which multiplies every per-kg value by it.
		patientWeight = patient.buildWeightResult(medication.getWeightType(patient.getAgeGroupIndex()));
		weightKg = patientWeight.getValue();
		text = (TextView) dialog.findViewById(R.id.patientData);
		text.setText(globals.describePatient(weightKg,resources));
		TextView concKg = (TextView) dialog
				.findViewById(R.id.tableRow_MedsDialog_concKg);
		TextView ml = (TextView) dialog.findViewById(R.id.tableRow_MedsDialog_ml);
		// Route 0 shows per-kg and mL headers and drops the time unit from the dose header. Route
		// 1 shows the rate unit and mL/hour and keeps the time unit, for example "Dose / min".
		switch (medication.getRoute()) {
		case 0:
			concKg.setText(medication.getDisplayUnit() + "/" + resources.getString(R.string.kg));
			ml.setText(resources.getString(R.string.ml));
			doseSuffix = "";
			break;
		case 1:
			concKg.setText(medication.getRateUnit());
			ml.setText(resources.getString(R.string.mlhour));
			break;
		}
		if (!doseSuffix.equals(""))
			doseSuffix = " / " + doseSuffix;
		text = (TextView) dialog.findViewById(R.id.tableRow_MedsDialog_dose);
		text.setText(resources.getString(R.string.dose)+ doseSuffix);
		// Assigned here because buildDoseRows adds its rows to this table.
		doseTable = (TableLayout)dialog.findViewById(R.id.showMedDosesTable);
		buildDoseRows();
		dialog.getWindow().setAttributes(params);
		dialog.show();
	}

}
