/*
 * Builds an emergency reference screen inside a dialog fragment. It shows airway medication rows
 * with weight-based bolus doses, fixed and weight-scaled resuscitation doses, rescue-drug doses,
 * fluid and blood-volume figures, and airway and vital-sign values taken from the patient model.
 * populateViews does all the work: it reloads medications, refreshes the patient weights, writes
 * adult defaults, then overwrites them with pediatric values when the patient is under the adult
 * age threshold. onCreateView must supply rootView before onActivityCreated sets app and inflater
 * and fills the views. Tapping a medication row opens DrugInfoDialogFragment, and a saved edit
 * comes back through onDrugEdited, which reruns populateViews so the rows are cleared and rebuilt.
 */
package com.obvozo.aneiv.ng.lite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Acts as the DrugInfoListener of each drug dialog it opens, so edits made there come back to
 * onDrugEdited.
 */
public class EmergencyFragment extends android.support.v4.app.DialogFragment implements DrugInfoDialogFragment.DrugInfoListener{
    /**
     * Set in onActivityCreated, so populateViews and the click listener can only run after that
     * point.
     */
    private GlobalVars app;
    /**
     * Stays null until the first onCreateView and is then reused, so the same view tree is
     * repopulated on each refresh.
     */
    private View rootView=null;
    /**
     * Scratch references, reassigned to one view after another inside populateViews.
     */
    private TextView valueView,wtuView;
    private TableRow ettRow;
    /**
     * Obtained from the application context in onActivityCreated and used by addDrugButtons to
     * inflate one row per drug.
     */
    private LayoutInflater inflater;
    
    /**
     * Ties one medication to the row view it was drawn in, so the info dialog can be told both the
     * drug and where it is shown.
     */
    private class DrugClickListener implements View.OnClickListener {
        private Medication drug;
        private View view;
        public DrugClickListener(Medication drug, View view){
            this.drug=drug;
            this.view=view;
        }
        @Override
        public void onClick(View v) {
            DrugInfoDialogFragment drugInfo=new DrugInfoDialogFragment();
            android.support.v4.app.FragmentManager fm=getFragmentManager();
            
            // The listener is set before show, so a save in the dialog can reach onDrugEdited.
            drugInfo.listener = EmergencyFragment.this;
            
            drugInfo.setDrug(drug);
            drugInfo.setParentView(view);
            
            drugInfo.setActivity(getActivity());
            drugInfo.setGlobalVars(app);
            drugInfo.show(fm, "tt");
            
        }
        
    }
    
    @Override
    public void onDrugEdited(Medication Drug, View v, boolean saved) {
        // Only a saved result stores the medication and rebuilds the screen. populateViews
        // reloads the medication list, so the saved change shows up.
        if (saved) {
            app.prepareMedication(Drug);
            
            app.getDbHelper().replaceMedication(Drug,Drug.getListId(), false, null);
            
            populateViews();
           
        }
        
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        app = (GlobalVars) getActivity().getApplication();
        inflater = (LayoutInflater) getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This first fill needs rootView from onCreateView, plus app and inflater from the two
        // lines above.
        populateViews();
    }
    
    private void populateViews() {
        // Reloads the active list before the category queries below, so a medication replaced in
        // onDrugEdited shows its new values.
        app.loadMedications(String.valueOf(app.getActiveListId()), app.getAppResources());
        
        // Emergency category 2 feeds the airway rows. Both lists are sorted by name, so rows
        // appear in name order.
        ArrayList<Medication> sortedMedsAirway=app.getMedicationsByEmergencyCategory(2), sortedMedsOR=app.getMedicationsByEmergencyCategory(3);
        Collections.sort(sortedMedsAirway, new DrugNameComparator());
        Collections.sort(sortedMedsOR, new DrugNameComparator());
        
        
        Resources r=getResources();
        
        // The weight updates and computeAirwayValues all run before the weights and airway values
        // are read below.
        app.updateOrWeight();
        app.updateAirwayWeight();
        
        this.app.getPatient().computeAirwayValues(app.getNumberFormat());
        double orWeight=this.app.getPatient().getOrWeight(), airwayWeight=this.app.getPatient().getAirwayWeight();
        
        
        //show OR/airway weights
        valueView = (TextView) rootView.findViewById(R.id.airway_weight_used);
        valueView.setText(
                getResources().getString(R.string.emergency_airway_weight_legend) +
                app.getNumberFormat().format(airwayWeight) + " (" + app.getPatient().getAirwayWeightLabel() + ")");
        valueView = (TextView) rootView.findViewById(R.id.orWeightUsed);
        valueView.setText(
                getResources().getString(R.string.emergency_or_weight_legend) +
                app.getNumberFormat().format(orWeight) + " (" + app.getPatient().getOrWeightLabel() + ")");
        
        
        
        // True body weight. It drives the resuscitation and rescue-drug figures, while the fluid
        // figures further down use orWeight.
        double wbw=app.getPatient().getWeightKg();
        
        
        //populate drug lists: (table of drugs)
        addDrugButtons(sortedMedsAirway, 2, (LinearLayout)rootView.findViewById(R.id.medlist));
        
        //adult resuscitation defaults
        valueView = (TextView) rootView.findViewById(R.id.emergency_ephinephrine);
        // Adult defaults. The pediatric branch below overwrites these same views when the patient
        // is under the adult age threshold.
        valueView.setText("1 mg");
        valueView = (TextView) rootView.findViewById(R.id.emergency_adenosine1);
        valueView.setText("6 mg");
        valueView = (TextView) rootView.findViewById(R.id.emergency_adenosine2);
        valueView.setText("12 mg");
        valueView = (TextView) rootView.findViewById(R.id.emergency_lidocaine);
        valueView.setText(
                wbw + " mg");
        valueView = (TextView) rootView.findViewById(R.id.emergency_amiodarone);
        valueView.setText(
                "1st 300 mg, repeat 150 mg");
        valueView = (TextView) rootView.findViewById(R.id.emergency_shock);
        valueView.setText("360 Mo / 120-200 Bi");
        
        
        //Intralipid (local anesthetic toxicity):
        valueView = (TextView) rootView.findViewById(R.id.emergency_other_intralipid_bolus_value);
        // Example: 70 kg gives 1.5 × 70 = 105 mL.
        valueView.setText("1.5 mL/Kg = " + app.getNumberFormat().format(1.5 * wbw) + " mL");
        
        valueView = (TextView) rootView.findViewById(R.id.emergency_other_intralipid_maint_value);
        // The per-minute rate is multiplied by 60 to show mL per hour. Example: 70 kg gives 17.5
        // mL/min, shown as 1050 mL/h.
        valueView.setText("0.25 mL/Kg/" + r.getString(R.string.minute) + " = " + app.getNumberFormat().format((0.25 * wbw) * 60) + " mL/" + r.getString(R.string.hour));
        
        
        //Dantrolene and Mannitol:
        valueView = (TextView) rootView.findViewById(R.id.emergency_other_dantrolene_bolus_value);
        // Example: 70 kg gives 175 mg as the bolus and, on the next line, 17.5 mg per hour for
        // maintenance.
        valueView.setText("2.5 mg/Kg = " + app.getNumberFormat().format(2.5 * wbw) + " mg");
        valueView = (TextView) rootView.findViewById(R.id.emergency_other_dantrolene_maint_value);
        valueView.setText("0.25 mg/Kg/" + r.getString(R.string.hour) + " = " + app.getNumberFormat().format(0.25 * wbw) + " mg/"
                + r.getString(R.string.hour));
        
        // May return null; the else branch below covers that case with fallback texts.
        Medication m=app.loadBuiltInMedication(106);
        valueView = (TextView) rootView.findViewById(R.id.emergency_other_mannitol_bolus);
        // Fallback text, replaced right after when the built-in mannitol record exists.
        valueView.setText("Mannitol 150 mg/mL (IV) (g/Kg) 0.25 - 0.5 - 1");
        wtuView = (TextView) rootView.findViewById(R.id.emergency_mannitol_wtu);
        if (m!=null) {
            valueView.setText("" + m.getName() + " 150 mg/mL (" + m.getMedConc() + ") (g/Kg) 0.25 - 0.5 - 1");
            // The weight label uses the drug's own weight type for the patient's age group. The mL
            // volumes below still use true body weight.
            ConversionState c=app.getPatient().buildWeightResult(m.getWeightType(app.getPatient().getAgeGroupIndex()));
            double x=c.getValue();
            String s="(" + c.getWeightLabel() + " = " + app.getNumberFormat().format(x) + " Kg)";
            wtuView.setText(s);
            
            View mll=rootView.findViewById(R.id.mannitol_ll);
            mll.setOnClickListener(new DrugClickListener(m, mll));
        }
        else {
            valueView.setText("Please update the dataBase");
            wtuView.setText("(" + r.getString(R.string.tbw) +")");
        }
        valueView = (TextView) rootView.findViewById(R.id.emergency_other_mannitol_bolus_value);
        // Converts g/kg doses to mL at 150 mg/mL (0.15 g/mL). Example: 70 kg gives 17.5/0.15 ≈
        // 116.7, 233.3 and 466.7 mL.
        valueView.setText("("
                + r.getString(R.string.ml) + ") "
                + app.getNumberFormat().format((0.25*wbw)/0.15) + "  "
                + app.getNumberFormat().format((0.5*wbw)/0.15) + "  "
                + app.getNumberFormat().format((1*wbw )/0.15));
        
        
        
        // Only below the adult age threshold; at or above it, the adult texts set above stay on
        // screen.
        if (app.getPatient().getAgeYears()<app.getPatient().getAdultAgeThreshold())
        {//pediatric calculations
            double x;
            String s1,s2;
            String wbwText = "(" + getActivity().getResources().getString(R.string.tbw) +
            " = " + app.getNumberFormat().format(wbw) + " Kg)";
            
            
            
            //Epinephrine:
            x=wbw*0.01;
            // Capped at 1 mg. Example: 20 kg gives 0.2 mg; 120 kg would give 1.2, which becomes 1.
            if (x>1) x=1;
            valueView = (TextView) rootView.findViewById(R.id.emergency_ephinephrine);
            String s11 = app.getNumberFormat().format(0.01) + " mg / Kg = "
            + app.getNumberFormat().format(x) + " mg";
            
            valueView.setText(s11);
            //Epinephrine via ETT:
            x=wbw*0.1;
            // Capped at 2.5 mg. Example: 20 kg gives 2 mg, 30 kg gives 3, which becomes 2.5.
            if (x>2.5) x=2.5;
            valueView = (TextView) rootView.findViewById(R.id.emergency_ephinephrine_ent);
            s1 = app.getNumberFormat().format(0.1) + " mg / Kg = "
            + app.getNumberFormat().format(x) + " mg";
            
            valueView.setText(s1);
            
            
            //Atropine:
            x=wbw*0.02;
            // Capped at 1 mg. Example: 20 kg gives 0.4 mg.
            if (x>=1) x=1;
            valueView = (TextView) rootView.findViewById(R.id.emergency_atropine);
            s2 = app.getNumberFormat().format(0.02) + " mg / Kg = "
            + app.getNumberFormat().format(x) + " " + r.getString(R.string.mg);
            
            valueView.setText(s2);
            valueView = (TextView) rootView.findViewById(R.id.emergency_atropine_ent_text);
                // Colors the label of the atropine ETT row; the value itself is set below.
                valueView.setTextColor(getResources().getColor(R.color.red));
                
            //Atropine via ETT:
            valueView = (TextView) rootView.findViewById(R.id.emergency_atropine_ent);
            // Shows an uncapped range of 0.04, 0.05 and 0.06 mg/kg. Example: 20 kg gives 0.8 - 1 -
            // 1.2.
            s2 = "(mg) " + app.getNumberFormat().format(wbw*0.04) + " - " + app.getNumberFormat().format(wbw*0.05) +
            " - " + app.getNumberFormat().format(wbw*0.06); 
                
                valueView.setText(s2);
                
            
             
            //Amiodarone:
                valueView = (TextView) rootView.findViewById(R.id.emergency_amiodarone);
            x= wbw*5;
            // Example: 20 kg gives 100 mg; 70 kg gives 350, which becomes 300.
            if (x>300)
                x=300;
            
            s11 = "5 mg/kg = "
        +app.getNumberFormat().format(x)
        + " mg (max 300mg)" ;
            valueView.setText( s11);
            
            //Adenosine 1st and 2nd dose:
            x= wbw*0.1;
            
            valueView = (TextView) rootView.findViewById(R.id.emergency_adenosine1);
            // Capped at 6 mg, and forced to 6 whenever the weight is 50 kg or more. Example: 20 kg
            // gives 2 mg.
            if (x>6 || wbw>=50) x=6;
            
            s11 = app.getNumberFormat().format(0.1) + " mg / Kg = "
            + app.getNumberFormat().format(x) + " mg (max 6 mg)";
            valueView.setText(s11);
            
            
            
            //2nd dose is twice the 1st one
            x= x*2;
            valueView = (TextView) rootView.findViewById(R.id.emergency_adenosine2);
            if (x>12 || wbw>=50) x=12;
            
            
            s11 = app.getNumberFormat().format(0.2) + " mg / Kg = "
            + app.getNumberFormat().format(x) + " mg (max 12 mg)";
            valueView.setText(s11);
            
            //Defibrillation energy
            
            valueView = (TextView) rootView.findViewById(R.id.emergency_shock_text);
            valueView.setText("(TBW) Defib. energy 2J - 4J / Kg");
            
            valueView = (TextView) rootView.findViewById(R.id.emergency_shock);
            // Example: 20 kg gives 40-80 joules.
            String minShock=app.getNumberFormat().format(wbw*2), maxShock=app.getNumberFormat().format(wbw*4);
            valueView.setText( minShock + "-" + maxShock);
            
            //=======Calcium chloride:
            
            valueView = (TextView) rootView.findViewById(R.id.emergency_other_ca_chloride);
            valueView.setText(r.getString(R.string.emergency_ca_chloride_pediatric));
            
            x = wbw*20;
            // Example: 20 kg gives 400 mg. At 50 kg or more (1000 mg or more), the value view is
            // not written and keeps its existing text.
            if (x<1000) 
            {
                valueView = ((TextView) rootView.findViewById(R.id.emergency_other_ca_chloride_value));
                s11 = app.getNumberFormat().format(x) + " " + r.getString(R.string.mg);
                valueView.setText(s11);
            }
            
            
            //Magnesium sulfate:
            valueView = (TextView) rootView.findViewById(R.id.emergency_other_mg_sulfate);
            valueView.setText(r.getString(R.string.emergency_mg_sulfate_pediatirc));
            s2 = "";
            x = wbw*25;
            // Lower bound of 25 mg/kg, written in mg below 1000 mg; at 1000 mg or more, the number
            // 1 is written instead.
            if (x<1000) s2 += app.getNumberFormat().format(x) + " " + r.getString(R.string.mg) + " - ";
            else s2 += app.getNumberFormat().format(1L) + " - ";
            double maxDose=wbw*50;
            String doseUnit;
            x=maxDose;
            // Upper bound of 50 mg/kg. At 1000 mg or more it is converted to grams, and at 2000 mg
            // or more it is shown as 2. Example: 30 kg gives "750 mg - 1.5 g"; 50 kg gives "1 - 2
            // g".
            if (maxDose<1000) 
            {
                doseUnit = r.getString(R.string.mg);
            }
            else
            {
                x = maxDose/1000;
                doseUnit = r.getString(R.string.g);
            }
            if (maxDose<2000) s2 += app.getNumberFormat().format(x);
            else s2 += app.getNumberFormat().format(2L);
            s2 += " " + doseUnit;
            valueView = ((TextView) rootView.findViewById(R.id.emergency_other_mg_sulfate_value));
            valueView.setText(s2);
            
            
            
        }
        
        //hide the ETT medications if disabled in the settings
        if (!app.getDefaultPrefs().getBoolean("settings_emergency_show_ett_meds", true))
        {
            ettRow = (TableRow) rootView.findViewById(R.id.emergency_atropine_ett_container);
            ettRow.setVisibility(View.GONE);
            ettRow = (TableRow) rootView.findViewById(R.id.emergency_ephinephrine_ett_container);
            ettRow.setVisibility(View.GONE);
        }
        
        //fluids calc 
        valueView = (TextView) rootView.findViewById(R.id.emergency_fluids_5_10);
        // Uses the OR weight. Example: 70 kg gives 350 - 700 mL, and the next value gives 1400 ml.
        valueView.setText(
                "" + app.getNumberFormat().format(5 * orWeight) + " - " + app.getNumberFormat().format(10 * orWeight) + " mL");
        valueView = (TextView) rootView.findViewById(R.id.emergency_fluids_20);
        valueView.setText(
                "" + app.getNumberFormat().format(20 * orWeight) + " ml");
        //blood volume
        double bv = orWeight * app.getPatient().getBloodVolumePerKg();
        
        String unit;
        // Volumes above 3000 ml switch to litres. Example: with 70 kg and 70 ml/kg, the result is
        // 4900, shown as 4.9 L.
        if (bv > 3000) {
            bv /= 1000;
            unit = " L";
        } else
            unit = " ml";
        valueView = (TextView) rootView.findViewById(R.id.emergency_bloodvolume);
        valueView.setText("" + app.getNumberFormat().format(bv) + unit);
        //ETT
        valueView = (TextView) rootView.findViewById(R.id.emergencyoraltube);
        valueView.setText(app.getPatient().getOralTube()[0]); //size
        valueView = (TextView) rootView.findViewById(R.id.emergencyoraltubecm);
        valueView.setText(app.getPatient().getOralTube()[1]); //depth in cm
        //LMA: size and volume
        valueView = (TextView) rootView.findViewById(R.id.emergencylma);
        // Element 0 of getLmaSize is the size and element 1 the volume in mL.
        valueView.setText(app.getPatient().getLmaSize()[0] + ", " + app.getPatient().getLmaSize()[1] + " mL");
        
        valueView = (TextView) rootView.findViewById(R.id.emergency_tidalvolume); //returns string
        // The patient model returns this and the following values as ready-made strings.
        valueView.setText(app.getPatient().getTidalVolume());
        
        valueView = (TextView) rootView.findViewById(R.id.emergency_resphz);
        valueView.setText(app.getPatient().getRespiratoryRange());
        //minute volume:
        valueView = (TextView) rootView.findViewById(R.id.emergency_minutevolume);
        valueView.setText(app.getPatient().getMinuteVolume());
        //heart rate
        valueView = (TextView) rootView.findViewById(R.id.emergency_hearthz);
        valueView.setText(app.getPatient().getHeartRateRange());
        //BP
        valueView = (TextView) rootView.findViewById(R.id.emergency_bloodpressure);
        valueView.setText(app.getPatient().getBloodPressureRange());
        
        
    }
    
    
    
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflating only once keeps the same views when the dialog is recreated, and populateViews
        // writes into them again.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.emergency, container, false);
        getDialog().setTitle(getResources().getString(R.string.emergency));
        return rootView;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the normal style with a light theme.
        setStyle(STYLE_NORMAL,
                android.R.style.Theme_Light);
    }
    
    //sorts medications by name
    public class DrugNameComparator implements Comparator {
        
        /**
         * Ordering comes from String.compareTo, which is case-sensitive, so names starting with a
         * capital letter sort before lowercase ones.
         */
        public int compareByName(Medication m1,Medication m2){
            return m1.getName().compareTo(m2.getName());
        }
        
        @Override
        public int compare(Object arg0, Object arg1) {
            // The Comparator is raw, so each argument is cast to Medication; anything else throws
            // ClassCastException.
            Medication m1 = (Medication)arg0;
            Medication m2 = (Medication)arg1;
            return  compareByName(m1,m2);
        }
        
        
        
    }
    
    
    
    /**
     * Add a bunch of buttons/medication info to the specified Layout
     * @param DrugList the medications to show
     * @param emergencyCategory the emergency category of the drugs
     * @param where the layout to add this to
     */
    public void addDrugButtons(ArrayList<Medication> DrugList, int emergencyCategory, LinearLayout where) {
        // Toggles between 0 and 1, so rows alternate between white (first row) and the cycle
        // color.
        int drugNo = 0;
        Resources r = getResources();
        String s, doseText;
        double val, dosePerKilo;
        
        //CLEAR THE list
        where.removeAllViews();
        
        for (final Medication drug : DrugList) {
            // Each drug row uses its own weight type for the patient's age group, so two rows can
            // show different weights.
            ConversionState c=app.getPatient().buildWeightResult(drug.getWeightType(app.getPatient().getAgeGroupIndex()));
            // The weight comes from the drug's own weight type for the patient's age group. It can
            // differ from the true body weight used for the fixed emergency doses.
            final Double weight = c.getValue();
            
            
            ArrayList<Double> doses = new ArrayList<Double> ();
            
            
            // create a layout for each drug:
            final View ll;
            // Categories 100, 2 and 3 all inflate the same row layout.
            switch (emergencyCategory)
            {
            case 100:
                ll= inflater.inflate(R.layout.emergency_induction_boluses, null);
                
                break;
            case 2: //layout for airway/OR Drugs:
                ll=inflater.inflate(R.layout.emergency_induction_boluses, null);
                break;
            case 3:
                ll=inflater.inflate(R.layout.emergency_induction_boluses, null);
                break;
                
            default:
                ll= null;
            }
            
            
            if (drugNo % 2 != 0)
                ll.setBackgroundColor(r.getColor(R.color.cycle_bg_color_meds));
            
            else
                ll.setBackgroundColor(Color.WHITE);
            // Example: drugNo 0 gives a white first row, then it becomes 1, giving a colored
            // second row, then 0 again.
            drugNo= 1 - drugNo;//this alternates between 1 and 0
            
            
            //LISTENER FOR DIALOG WINDOW
            ll.setOnClickListener(new DrugClickListener(drug, ll));
            
            
            //drugs with a ramp get no extra views here
            if (drug.isInfusion()){
            }
            
            
            
            //set drug name and WT to use in title:
            TextView label = (TextView) ll.findViewById(R.id.emergency_drugname);
            label.setText(drug.getName()+ " (" + drug.getMedConc() + ")");
            //displays the weight used for the calculation (TBW/Kg or IBW/Kg)
            label = (TextView) ll.findViewById(R.id.emergency_drug_wtu);
            label.setText("(" + c.getWeightLabel() + " = "
                    + app.getNumberFormat().format(weight) + " " + r
                    .getString(R.string.kg)
                    + ")");
            // getDimension returns pixels, so the size is given in pixel units to avoid scaling it
            // a second time.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.text_size_small));
            label.setTextColor(Color.RED);
            
            
            //set THE DOSE PER Kilo to use (pull from string)
            doses.clear();
            // Only the part before the first '#' is read. Up to five ';'-separated values are
            // parsed; missing, non-numeric, zero or negative entries are dropped.
            s = drug.getBolusDrugDoses().split("#")[0];
            for (int x = 0; x < 5; x++) {
                val = 0;
                try {
                    // Parsing is in float precision and then widened to double. An empty or short
                    // list raises one of the caught exceptions, val stays 0, and that entry is
                    // skipped.
                    val = Float.parseFloat(s.split(";")[x]);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                }
                if (val > 0)
                    doses.add(val);
            }
            
            //build the dose per kilo and the dose texts:
            dosePerKilo = 0;
            s = "";
            doseText = "";
            // Builds both texts with a leading " - " before every value. Example: doses 0.1 and
            // 0.2 at 70 kg give "0.1 - 0.2" and "7 - 14".
            for (int x = 0; x < doses.size(); x++) {
                dosePerKilo = doses.get(x);
                s += " - " + app.getNumberFormat().format(dosePerKilo);
                doseText += " - " + app.getNumberFormat().format(dosePerKilo * weight);
            }
            // Drops the first three characters, which are the leading " - ". Math.min keeps an
            // empty text empty when no dose parsed.
            s = s.substring(Math.min(3, s.length()));
            doseText = doseText.substring(Math.min(3, doseText.length()));
            ((TextView) ll
                    .findViewById(R.id.emergency_drug_dose_per_kilo_text)).setText("("
                    + drug.getDisplayUnit() + "/" + r
                    .getString(R.string.kg) + ") "
                    + s);
            
            
            // THE drug boluses: fill in data:
            label = (TextView) ll
                    .findViewById(R.id.emergency_drug_dose_text);
            // Doses show in the drug's display unit. The per-kilo line above shows the same unit
            // divided by kg.
            label.setText("(" + drug.getDisplayUnit() + ") " + doseText);
            
            
            
            
            
            where.addView(ll);
        }
        
    }
}
