/*
 * Recomputes and shows a per-weight infusion result each time the rate field's text is edited.
 * afterTextChanged parses the typed rate and stores it on the Medication. It then notifies the
 * RateListener and calls computeRates with a freshly built dosing weight. The number and unit that
 * come back are written into two result views.
 */
package com.obvozo.aneiv.ng.lite;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;

class InfusionRateWatcher implements TextWatcher {
    private LinearLayout layout = null;
    private Medication medication = null;
    public RateListener listener = null;
    private GlobalVars globalVars = null;
    private TextView rateResultView = null;
    private TextView rateResultTextView = null;
    /**
     * Holds the weight result for the patient's current age group. It stays null until the first
     * edit, so computeRates may only run from afterTextChanged.
     */
    private ConversionState dosingWeight;
    private NumberFormat numberFormat;

    public InfusionRateWatcher(Medication med, RateListener rateListener, LinearLayout ll, GlobalVars gv, Double patientWeight) {
        this.globalVars = gv;
        this.layout = ll;
        this.rateResultView = (TextView) layout.findViewById(R.id.InfRateResult);
        this.rateResultTextView = (TextView) layout.findViewById(R.id.InfRateResultTxt);
        this.medication = med;
        this.listener = rateListener;
        numberFormat = globalVars.getNumberFormat();
    }

    /**
     * Returns the formatted number in slot 0 and the medication's rate unit in slot 1. Both slots
     * start empty and each branch fills both.
     */
    private String[] computeRates(double rate) {
        String[] res = new String[]{"", ""};
        Double timePreRate = Double.valueOf(1);
        Double thisWeight = dosingWeight.getValue();
        // Category 103 only scales the rate by weight: 70 kg at 0.5 gives 35.
        if (medication.getCatId() == 103) {
            Double muGkgt = thisWeight * rate;
            res[0] = numberFormat.format(muGkgt);
            res[1] = medication.getRateUnit();
        } else if (medication.getMedId() == 9999) {
            // Medication id 9999 turns a per-kg dose into volume per time, for example 70 × 0.1 ×
            // 60 / 1000 / 2 = 0.21.
            Double mlPerTime = (thisWeight * rate * medication.getTimeFactor()) / medication.getConversionFactor() / medication.getMedConc();
            globalVars.logDebug("infTextWatcher", "ml/t : Weight=" + thisWeight);
            globalVars.logDebug("infTextWatcher", "ml/t : inf_rate=" + String.valueOf(rate));
            globalVars.logDebug("infTextWatcher", "ml/t : timeFactor=" + String.valueOf(medication.getTimeFactor()));
            globalVars.logDebug("infTextWatcher", "ml/t : doseFactor=" + String.valueOf(medication.getConversionFactor()));
            globalVars.logDebug("infTextWatcher", "ml/t : concentration=" + String.valueOf(medication.getMedConc()));
            globalVars.logDebug("infTextWatcher", "ml/t : amount=" + (thisWeight * rate * medication.getTimeFactor()));
            globalVars.logDebug("infTextWatcher", "ml/t : perkilo=" + mlPerTime);
            res[0] = numberFormat.format(mlPerTime);
            res[1] = medication.getRateUnit();
        } else {
            // Every other medication goes the other way, from a volume rate to a dose per kg. Rate
            // 10, concentration 2, conversionFactor 1000 and timeFactor 60 give 333.33 per time,
            // which is 4.76 per kg at 70 kg. A zero weight gives an infinite or NaN double, not an
            // exception.
            Double dosePerTime = (rate * medication.getMedConc() * medication.getConversionFactor()) / medication.getTimeFactor();
            Double dosePerKg = dosePerTime / thisWeight;
            res[0] = numberFormat.format(dosePerKg);
            res[1] = medication.getRateUnit();
        }
        return res;
    }
    @Override
    public void afterTextChanged(Editable editable) {
        // dosingWeight is rebuilt on every edit with the weight type for the current age group.
        // computeRates reads it, so it must be set before that call.
        dosingWeight =  globalVars.getPatient().buildWeightResult(medication.getWeightType(globalVars.getPatient().getAgeGroupIndex()));
        String res[]={"",""};
        String val=null;
        // The comma is swapped for a dot so that input like 1,5 parses as 1.5. Blank input counts
        // as 0.
        val = editable.toString().replace(",",".").trim();
        if (val==null||val.length()==0) val = "0";
        double rate=0;
        try {
            rate=Double.parseDouble(val);
        } catch (NumberFormatException nfe) {
            ((EditText)layout.findViewById(R.id.InfRate)).setText("");
            rate=0;
        }
        // The rate is stored on the medication before the listener is called, so the listener
        // reads the new value.
        medication.setInfRate(rate);
        listener.onRateChanged(medication);
        res = computeRates(rate);
        rateResultView.setText(res[0]);
        rateResultTextView.setText(res[1]);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    interface RateListener {
        public void onRateChanged(Medication medication);
    }

}
