package com.obvozo.aneiv.ng.lite;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * OnItemSelectedListener for weight selection spinners
 *
 */
public class WeightSpinnerListener implements AdapterView.OnItemSelectedListener {
    private GlobalVars globalVars;
    private Patient patient;
    private String adultWeightPrefKey="", childWeightPrefKey=""; //constructor accepts a type that determines these
    public OnWeightChangedListener listener=null;
    private View rootView;
    
    
    /**
     * Interface that a class needs to implement to receive updates on weights
     */
    public interface OnWeightChangedListener {
        /**
         * Called when the weight to use has been updated (so you can now safely recalculate dependant values based on new weights)
         * @param changed whether the weight changed
         */
        public void onUpdateFinished(boolean changed);
    }
    
    public WeightSpinnerListener(GlobalVars globalVars, int type, View rootView, OnWeightChangedListener listener) {
        this.globalVars = globalVars;
        this.patient=globalVars.getPatient();
        this.rootView=rootView;
        this.listener=listener;
        
        // Only types 1, 4 and 7 set preference keys. For type 7, the child and adult keys are the
        // same, so both age groups share one stored position.
        switch(type) {
        case 1: //OR controller
            childWeightPrefKey="pref_or_preferedChildrensetPatietndataWeight";
            adultWeightPrefKey="pref_or_preferedAdultWeight";
            break;
        case 4: //Difficult airway
            childWeightPrefKey="pref_airway_preferedChildrensetPatietndataWeight";
            adultWeightPrefKey="pref_airway_preferedAdultWeight";
            break;
        case 7: //burns assistant
            childWeightPrefKey="pref_parkland_preferedAdultWeight";
            adultWeightPrefKey="pref_parkland_preferedAdultWeight";
            break;
        }
    }
    
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Children under 11 use the child preference key and a two-entry spinner; everyone else
        // uses the adult key and four entries. A position with no case leaves the weight and
        // preference unchanged, but the label is still refreshed and the listener still notified.
        if (patient.getAgeYears() < 11 ){
            switch (position) {
            case 0: //true BW
                patient.setWeightToUse(patient.getWeightKg());
                // The stored value is the spinner position, not a weight. commit() writes
                // synchronously, so the choice is on disk before the label and listener run.
                globalVars.getPrefsEditor().putInt(childWeightPrefKey, 0).commit();
                break;
            case 1:
                // When premature, the second child entry falls back to true body weight instead of
                // child ideal body weight. The stored preference is still 1, so the spinner
                // position is kept.
                if (patient.getAgeGroupIndex() == 3)
                    patient.setWeightToUse(patient.getWeightKg());
                else
                    patient.setWeightToUse(patient.getEstimatedWeight());
                globalVars.getPrefsEditor().putInt(childWeightPrefKey, 1).commit();
                break;
            }
                
        } else {
            switch (position) {
            case 0: //True BW
                patient.setWeightToUse(patient.getWeightKg());
                globalVars.getPrefsEditor().putInt(adultWeightPrefKey, 0).commit();
                break;
            case 1: //Adj BW
                patient.setWeightToUse(patient.getAdjustedWeight());
                globalVars.getPrefsEditor().putInt(adultWeightPrefKey, 1).commit();
                break;
            case 2: //Adj BW Old
                patient.setWeightToUse(patient.getAdjustedWeight());
                globalVars.getPrefsEditor().putInt(adultWeightPrefKey, 2).commit();
                break;
            case 3: //IBW
                patient.setWeightToUse(patient.getIdealWeight());
                globalVars.getPrefsEditor().putInt(adultWeightPrefKey, 3).commit();
                break;
            }
        }
        
        //show the weight now in use:
        ((TextView) rootView.findViewById(R.id.weighttocalc)).setText(globalVars.getNumberFormat().format(patient.getWeightToUse()) + " " + globalVars.getAppResources().getString(R.string.kg));
        
        
        // listener is never null-checked, so the constructor must receive a non-null one. changed
        // is always true here, even if the same entry was reselected.
        listener.onUpdateFinished(true);
    }

    
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // This also reports a change, so dependants recalculate even when the selection was
        // cleared.
        listener.onUpdateFinished(true);
    }
    
}
