/*
 * Builds a scrolling list of medication rows, with per-kg dose tables, for the current patient,
 * and keeps those rows in step with edits made in dialogs. onCreate fetches the application
 * object, onCreateView picks a layout from the sort setting, and onActivityCreated binds the list
 * views, preferences and resources. Each onResume calls setupList, which picks a medication list
 * from the stored tab, clears the views and counters and starts a LoadMedsTask. The task assembles
 * one DetailsRow per shown medication in the background, and onProgressUpdate inflates its
 * category header and row on the UI thread. Dialog callbacks redraw the affected row in place and
 * save the medication.
 */
package com.obvozo.aneiv.ng.lite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A fragment containing a list of meds.
 */
public class MedsFragment extends android.support.v4.app.Fragment implements CategoryDialogFragment.SaveCallback, DrugInfoDialogFragment.DrugInfoListener,
        HiddenDrugsDialog.ConfirmListener, InfusionRateWatcher.RateListener, ModifyDosesDialog.DoseSaveListener {
    /**
     * Log tag passed to app.logException when loading fails.
     */
    private static String TAG = "MedsFragment";
    /**
     * rowCount grows by one per added row and feeds the row view id in addMedRow; setupList sets
     * it back to 0.
     */
    protected int rowCount = 0, categoryCount = 0;
    /**
     * -100 acts as a "no category yet" marker, so the first medication of each load opens a
     * header. setupList caches ageYears for the task and for bindRowDetails.
     */
    int lastCategoryId = -100, ageYears;
    private View rootView, rowView;
    private ScrollView medScrollView;
    private GlobalVars app;
    private LinearLayout medList;
    private LayoutInflater inflater;
    private Activity activity;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private Resources resources;
    protected int totalCount, processedCount;
    /**
     * Row views get ids from 10000 and category headers from 20000, and the side index finds rows
     * again by these ids. setupList does not reset either counter.
     */
    private int rowIdCounter = 10000, categoryIdCounter = 20000, tempCounter = 0;
    protected Category currentCategory;
    /**
     * Maps a row view id to an upper-case first letter. Only the first row with each letter gets
     * an entry. setupList recreates the map.
     */
    private Map<Integer, String> sideIndexLabels;
    protected View categoryView;
    /**
     * The following fields are scratch references that addMedRow, bindRowDetails and onDrugEdited
     * reassign as they go.
     */
    TableLayout bolusTable;
    protected TextView tempText;
    protected EditText rateInput;
    protected DetailsRow currentRow;
    private String lastSection;
    /**
     * setupList replaces this with a new task on each load because an AsyncTask instance can run
     * only once; onStop cancels the current one.
     */
    private LoadMedsTask loadTask = new LoadMedsTask();
    private ArrayList<Medication> medications;
    /**
     * Flips after every added row to stripe the list. setupList does not reset it, so the stripe
     * phase carries over into the next load.
     */
    protected boolean alternateRow = false;
    /**
     * showBolusDoses is reloaded per tab in setupList; sortAlphabetically and compactView are read
     * once in onCreateView.
     */
    protected boolean showBolusDoses = true;
    protected boolean sortAlphabetically = false;
    protected boolean compactView = true;

    /**
     * Fills the bolus dose tables in each medication row.
     *
     * @param doseTable the table which should receive the values
     * @param med       the current medication
     */
    private void fillBolusDoseTable(TableLayout doseTable, Medication med) {
        // The doses string is split on ';' and the loop below reads slots 0 to 4.
        String[] doses;
        boolean hasDoses = false;
        String thisDose = "";
        String unit = "";
        doses = med.getBolusDoses().split(";");
        // Read fresh from the patient here rather than from the cached ageYears field.
        int ageYears = app.getPatient().getAgeYears();
        double totalMax, singleMax, singleMin, totalDose;
        totalMax = med.getMaxTotalValue(ageYears);
        singleMax = med.getMaxValue(ageYears);
        singleMin = med.getMinValue(ageYears);
        totalDose = 0;
        String totalFlag;
        String doseFlag;
        String dosePerKgFlag;
        // Only the first entry is checked. If it is not a number, for example an empty string, all
        // five slots become zero and the table falls back to its bare first column.
        try {
            Double.valueOf(doses[0]);
        } catch (NumberFormatException nfe) {
            doses = "0;0;0;0;0".split(";");
        }
        // This is the patient value for this medication's weight type. Each per-kg dose is
        // multiplied by it, e.g. 0.1 per kg with a value of 20 gives 2.
        double weightKg = app.getPatient().buildWeightResult(med.getWeightType(app.getPatient().getAgeGroupIndex())).getValue();

        // Cells are found by building id names such as "bolusDoseKg_legend" or "bolusDose_3" and
        // resolving them with getIdentifier under the package name stored in prefs.
        TextView label;
        label = (TextView) doseTable.findViewById(resources.getIdentifier("bolusDoseKg_" + "legend", "id",
                app.getPrefs().getString("settings_packageName", "")));

        String timeFactorText = "";
        // Route 1 appends the time unit, so a display unit of mg with time unit h gives "mg/" +
        // the kg string + "/h".
        if (med.getRoute() == 1)
            timeFactorText = "/" + med.getTimeUnit();
        label.setText(med.getDisplayUnit() + "/" + resources.getString(R.string.kg) + timeFactorText);

        label = (TextView) doseTable.findViewById(resources.getIdentifier("bolusTotalDose_" + "legend", "id",
                app.getPrefs().getString("settings_packageName", "")));
        // The total-dose column is filled only when this setting is on; otherwise its legend is
        // hidden.
        if (app.getDefaultPrefs().getBoolean("settings_userdoses_show_total_dose", false)) {
            timeFactorText = "";
            if (med.getRoute() == 1)
                timeFactorText = "/" + med.getTimeUnit();
            label.setText(med.getDisplayUnit() + timeFactorText);
        } else {
            label.setVisibility(View.GONE);
        }

        label = (TextView) doseTable.findViewById(resources.getIdentifier("bolusDose_" + "legend", "id",
                app.getPrefs().getString("settings_packageName", "")));
        // Routes 0 and 3 show volume in ml, route 1 in ml per hour; any other route leaves the
        // legend text as it is.
        switch (med.getRoute()) {
            case 0:
            case 3:
                label.setText(resources.getString(R.string.ml));
                break;
            case 1:
                label.setText(resources.getString(R.string.ml) + "/" + resources.getString(R.string.hour));
                break;
            default:
                break;
        }

        // Each slot with a non-zero value shows its three cells. A zero slot hides all three.
        for (int i = 0; i < 5; i++) {
            totalFlag = "";
            dosePerKgFlag = "";
            doseFlag = "";

            label = (TextView) doseTable.findViewById(resources.getIdentifier("bolusDoseKg_" + i, "id",
                    app.getPrefs().getString("settings_packageName", "")));
            if (!Double.valueOf(doses[i]).equals(0.0)) {
                label.setVisibility(View.VISIBLE);
                label = (TextView) doseTable.findViewById(resources.getIdentifier("bolusDose_" + i, "id",
                        app.getPrefs().getString("settings_packageName", "")));
                label.setVisibility(View.VISIBLE);
                label = (TextView) doseTable.findViewById(resources.getIdentifier("bolusTotalDose_" + i, "id",
                        app.getPrefs().getString("settings_packageName", "")));
                label.setVisibility(View.VISIBLE);
                // The total for this slot, for example 0.05 per kg times 30 gives 1.5.
                totalDose = Float.parseFloat(doses[i]) * weightKg;
                // The per-kg value is checked against the single maximum when one is set,
                // otherwise against the minimum. For example, with singleMax 0.1 the value 0.2 is
                // shown as "0.2!?".
                if (singleMax > 0) {
                    if (Float.compare(Float.valueOf(doses[i]), (float) singleMax) > 0)
                        dosePerKgFlag = "!?";
                } else {
                    if (Float.compare(Float.valueOf(doses[i]), (float) singleMin) > 0)
                        dosePerKgFlag = "!?";
                }
                label = (TextView) doseTable.findViewById(resources.getIdentifier("bolusDoseKg_" + i, "id",
                        app.getPrefs().getString("settings_packageName", "")));
                label.setText(doses[i] + dosePerKgFlag);

                if (app.getDefaultPrefs().getBoolean("settings_userdoses_show_total_dose", false)) {
                    // Either limit can set the flag. With singleMax 0.1 and weight 20 the cap is
                    // 2, so a total of 4 is marked "!?" even when no total maximum is set.
                    if (totalMax > 0 && Double.compare(totalDose, totalMax) > 0)
                        totalFlag = "!?";
                    if (singleMax > 0 && Double.compare(totalDose, singleMax * weightKg) > 0)
                        totalFlag = "!?";

                    label = (TextView) doseTable.findViewById(resources.getIdentifier("bolusTotalDose_" + i, "id",
                            app.getPrefs().getString("settings_packageName", "")));
                    timeFactorText = "";
                    if (med.isInfusion()) {
                        timeFactorText = "/" + med.getTimeUnit();
                    }
                    // The shown total is the per-kg value times the weight, formatted with the
                    // app's number format.
                    label.setText(app.getNumberFormat().format(Double.valueOf(doses[i]) * weightKg) + totalFlag);
                } else {
                    label = (TextView) doseTable.findViewById(resources.getIdentifier("bolusTotalDose_" + i, "id",
                            app.getPrefs().getString("settings_packageName", "")));
                    label.setVisibility(View.GONE);
                }
                // The volume cell runs the same limit checks itself, so it is flagged even when
                // the total column is hidden.
                if (totalMax > 0 && Double.compare(totalDose, totalMax) > 0)
                    doseFlag = "!?";
                if (singleMax > 0 && Double.compare(totalDose, singleMax * weightKg) > 0)
                    doseFlag = "!?";
                label = (TextView) doseTable.findViewById(resources.getIdentifier("bolusDose_" + i, "id",
                        app.getPrefs().getString("settings_packageName", "")));
                // Volume is the total divided by concentration times conversion factor. A total of
                // 2 with concentration 1 and factor 1 gives 2 ml. Route 1 multiplies the total by
                // the time factor first.
                switch (med.getRoute()) {
                    case 0:
                    case 3:
                        label.setText(app.getNumberFormat().format((totalDose) / (med.getMedConc() * med.getConversionFactor())) + doseFlag);
                        break;
                    case 1:
                        label.setText(app.getNumberFormat().format((totalDose * med.getTimeFactor()) / (med.getMedConc() * med.getConversionFactor())) + doseFlag);
                        break;
                    default:
                        break;
                }
                // Records that at least one slot is set, so the empty-table fallback below is
                // skipped.
                hasDoses = true;
            } else {
                label = (TextView) doseTable.findViewById(resources.getIdentifier("bolusDoseKg_" + i, "id",
                        app.getPrefs().getString("settings_packageName", "")));
                label.setVisibility(View.GONE);
                label = (TextView) doseTable.findViewById(resources.getIdentifier("bolusDose_" + i, "id",
                        app.getPrefs().getString("settings_packageName", "")));
                label.setVisibility(View.GONE);
                label = (TextView) doseTable.findViewById(resources.getIdentifier("bolusTotalDose_" + i, "id",
                        app.getPrefs().getString("settings_packageName", "")));
                label.setVisibility(View.GONE);
            }

        }
        // keep the first column visible when no dose is set
        if (!hasDoses) {
            label = (TextView) doseTable.findViewById(resources.getIdentifier("bolusDoseKg_" + 0, "id",
                    app.getPrefs().getString("settings_packageName", "")));
            label.setVisibility(View.VISIBLE);
            label = (TextView) doseTable.findViewById(resources.getIdentifier("bolusDose_" + 0, "id",
                    app.getPrefs().getString("settings_packageName", "")));
            label.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Carries one row's values from the background loop to the UI thread.
     */
    private class DetailsRow {
        /**
         * Limits start at 0, and a limit of 0 or less adds nothing to doseText.
         */
        public Float minDose = 0.0f, maxDose = 0.0f, maxTotalDose = 0.0f, stepDose = 0.0f;
        public String doseText = "", targetText = "", unitText = "", namePrefix = "";
        public ConversionState dosingWeight = new ConversionState();
        /**
         * The placeholder is built from the resources field, which onActivityCreated assigns, so a
         * row must not be created before then. loadMedications replaces it with the real
         * medication before publishing.
         */
        public Medication medication = new Medication(false, resources);
        public int medIndex;
    }

    /**
     * Task that builds the med list rows in the background.
     */
    private class LoadMedsTask extends AsyncTask {
        private boolean firstRun = true;


        /**
         * Runs on the background thread. It returns 0 on success and 1000 when cancelled or when
         * any exception is caught and logged. The params are not read.
         */
        protected Integer loadMedications(String... params) {
            Integer result = 0;
            totalCount = medications.size();
            processedCount = 0;
            try {
                for (Medication med : medications) {
                    currentRow = new DetailsRow();
                    // The index is looked up before the skip test below, so it is computed for
                    // every medication.
                    currentRow.medIndex = app.indexOfMedication(med);
                    // skip hidden rows and the meds with ids 64 and 67
                    if (med.getShowInList() == 0 || med.getMedId() == 64 || med.getMedId() == 67)
                        continue;
                    currentRow.minDose = med.getMinValue(ageYears);
                    currentRow.maxDose = med.getMaxValue(ageYears);
                    currentRow.maxTotalDose = med.getMaxTotalValue(ageYears);
                    currentRow.unitText = med.getDisplayUnit();
                    currentRow.stepDose = med.getStepValue(ageYears);
                    currentRow.dosingWeight = app.getPatient().buildWeightResult(med.getWeightType(app.getPatient().getAgeGroupIndex()));
                    currentRow.doseText = "";
                    currentRow.targetText = buildTargetText(med);
                    // Each part is added only when its limit is positive. Min 0.1 and max 0.2 in
                    // mg/kg gives arrowDown " 0.1 mg/kg " arrowUp " 0.2 mg/kg". When the minimum
                    // is 0 the text starts with a space.
                    if (currentRow.minDose > 0)
                        currentRow.doseText += GlobalVars.arrowDown.toString() + " " + currentRow.minDose + " " + currentRow.unitText;
                    if (currentRow.maxDose > 0)
                        currentRow.doseText += " " + GlobalVars.arrowUp.toString() + " " + currentRow.maxDose + " " + currentRow.unitText;
                    if (currentRow.stepDose > 0)
                        currentRow.doseText += " " + GlobalVars.arrowRight.toString() + " " + currentRow.stepDose + " " + currentRow.unitText;
                    if (currentRow.maxTotalDose > 0)
                        currentRow.doseText += " " + GlobalVars.sigmaSymbol.toString() + " " + currentRow.maxTotalDose + " " + currentRow.unitText;
                    if (med.isUpdateAvailable())
                        currentRow.namePrefix = "";
                    else
                        currentRow.namePrefix = "";
                    currentRow.medication = med;
                    // The DetailsRow[] is passed as the varargs array itself, which is what lets
                    // onProgressUpdate cast the values back to DetailsRow[].
                    publishProgress(new DetailsRow[]{currentRow});
                }
                // Marks a load that was cancelled while the loop ran.
                if (isCancelled()) {
                    result = 1000;
                }
            } catch (Exception ex) {
                result = 1000;
                app.logException(TAG, ":doInBackground E 1", ex);
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute is given a String[], and a raw AsyncTask hands that array on unchanged, so
            // this cast holds.
            return loadMedications((String[]) params);
        }

        /**
         * Cancels on 1000. The side index is built only after a clean load in alphabetical mode,
         * one TextView per letter entry in the order app.sortByValue returns, each tagged with its
         * row id for scrollToRowClick.
         */
        protected void onLoadFinished(Integer result) {
            if (result == 1000)
                cancel(true);
            if (sortAlphabetically && result == 0) {

                LinearLayout sideIndex = (LinearLayout) rootView.findViewById(R.id.side_index);
                for (Map.Entry<Integer, String> entry : app.sortByValue(sideIndexLabels, true).entrySet()) {
                    TextView textView = (TextView) inflater.inflate(R.layout.side_index_item, null);
                    textView.setText(entry.getValue());
                    textView.setTag(entry.getKey());
                    textView.setOnClickListener(scrollToRowClick);
                    sideIndex.addView(textView);
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadFinished((Integer) result);
        }

        @Override
        public void onCancelled() {
            // Calls cancel(true) again on the already-cancelled task.
            cancel(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            processedCount = 0;
        }

        /**
         * Runs on the UI thread once per published row and appends to medList in arrival order.
         */
        protected void addMedRow(DetailsRow... rows) {
            final DetailsRow row = rows[0];
            final Medication medication = row.medication;

            // A header is added whenever the category id differs from the previous row's. A
            // category that shows up again later, not next to its earlier rows, gets a second
            // header. Alphabetical mode has no headers.
            if (lastCategoryId != medication.getCatId() && !sortAlphabetically) {
                lastCategoryId = medication.getCatId();
                categoryView = inflater.inflate(R.layout.medview_category, null);
                categoryView.setId(categoryIdCounter++);
                String categoryName;
                currentCategory = app.getCategoryById(lastCategoryId);
                // A category id that app.getCategoryById cannot find still gets a header labelled
                // "Unknown <id>", but it has no click listener.
                if (null == currentCategory) {
                    categoryName = "Unknown " + Integer.toString(medication.getCatId());
                } else {
                    categoryName = currentCategory.getName();
                    categoryView.setOnClickListener(new CategoryClickListener(currentCategory, categoryView));
                }
                tempText = (TextView) categoryView.findViewById(R.id.categoryName);
                tempText.setText(categoryName);
                medList.addView(categoryView);
            }

            // The id grows by the old rowCount each time. The first four rows of a fresh fragment
            // get 10000, 10001, 10003 and 10006.
            rowIdCounter += rowCount++;
            switch (medication.getRoute()) {
                case 0: {
                    rowView = inflater.inflate(R.layout.boluses, null);
                    rowView.setId(rowIdCounter);
                    break;
                }
                // Route 1 rows use the infusions layout. The rate input is shown only in compact
                // view.
                case 1: {
                    rowView = inflater.inflate(R.layout.infusions, null);
                    rowView.setId(rowIdCounter);
                    LinearLayout infRateContainer = (LinearLayout) rowView.findViewById(R.id.InfRateContainer);
                    if (compactView) {
                        rateInput = (EditText) rowView.findViewById(R.id.InfRate);
                        tempText = (TextView) rowView.findViewById(R.id.InfRateResult);
                        // The watcher is added before setText, so it also receives the initial
                        // rate text.
                        rateInput.addTextChangedListener(new InfusionRateWatcher(medication, MedsFragment.this, infRateContainer, app, row.dosingWeight.getValue()));
                        rateInput.setText((String.valueOf(medication.getInfRate())));
                    } else {
                        infRateContainer.setVisibility(View.GONE);
                    }
                    break;
                }
                default: {
                    rowView = inflater.inflate(R.layout.boluses, null);
                    rowView.setId(rowIdCounter);
                    break;
                }
            }
            // The tag holds the application-wide medication index, not the view id.
            rowView.setTag(row.medIndex);
            // first letter of the name for the side index
            String letter = (medication.getMedName()).substring(0, 1).toUpperCase();
            if (!sideIndexLabels.containsValue(letter))
                sideIndexLabels.put(rowIdCounter, letter);
            if (alternateRow) {
                rowView.setBackgroundColor(resources.getColor(R.color.cycle_bg_color_meds));
            }
            alternateRow = !alternateRow;
            tempText = (TextView) rowView.findViewById(R.id.medsTarget);
            tempText.setText(row.targetText);
            // Tapping the target text opens a MedDosesDialog built for this patient, medication
            // and weight type.
            tempText.setOnClickListener(new MedDosesDialog(activity, app.getPatient(), medication, row.dosingWeight.getWeightType()));

            rowView.setOnClickListener(new MedClickListener(medication, rowView));
            rowView.setOnLongClickListener(new LongPressListener(medication, rowView));
            tempText = (TextView) rowView.findViewById(R.id.drugName);
            tempText.setText(row.namePrefix + medication.getMedName() + " ");
            tempText = (TextView) rowView.findViewById(R.id.drugConcentration);
            tempText.setText(app.getNumberFormat().format(medication.getMedConc()) +
                    " " + medication.getConcUnit() + " / " + resources.getString(R.string.ml));
            tempText = (TextView) rowView.findViewById(R.id.drugDose);
            tempText.setText(row.doseText);
            bolusTable = (TableLayout) rowView.findViewById(R.id.viewBolusDoses);
            bolusTable.setOnClickListener(new DoseClickListener(medication, rowView));
            // The table is hidden when either the tab-wide setting or the medication's own flag is
            // off. Only then is it filled.
            if (!showBolusDoses)
                bolusTable.setVisibility(View.GONE);
            else {
                if (!medication.isShowBolusDoses())
                    bolusTable.setVisibility(View.GONE);
                else
                    fillBolusDoseTable(bolusTable, medication);
            }
            medList.addView(rowView);
        }

        @Override
        protected void onProgressUpdate(Object[] rows) {
            addMedRow((DetailsRow[]) rows);
        }


    }

    /**
     * Opens ModifyDosesDialog for one row. The dialog reports back through onBolusDosesSaved with
     * the same row view.
     */
    public class DoseClickListener implements View.OnClickListener {
        private Medication medication;
        private View row;

        public DoseClickListener(Medication med, View anchorView) {

            medication = med;
            row = anchorView;
        }

        @Override
        public void onClick(View v) {
            ModifyDosesDialog dialog = new ModifyDosesDialog();
            android.support.v4.app.FragmentManager fm = getFragmentManager();
            dialog.listener = MedsFragment.this;
            dialog.setView(row);
            dialog.setEntry(medication);
            dialog.setActivity(getActivity());
            dialog.setGlobals(app);
            dialog.show(fm, "Balle");
        }
    }

    private class LongPressListener implements View.OnLongClickListener {

        private Medication medication;
        private View row;

        public LongPressListener(Medication med, View anchorView) {
            medication = med;
            row = anchorView;
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning false leaves the long press unconsumed.
            return false;
        }
    }

    /**
     * Opens DrugInfoDialogFragment for one row. The dialog reports back through onDrugEdited with
     * that row as anchor.
     */
    private class MedClickListener implements View.OnClickListener {
        private Medication medication;
        private View row;

        public MedClickListener(Medication med, View anchorView) {
            medication = med;
            row = anchorView;
        }

        @Override
        public void onClick(View view) {
            DrugInfoDialogFragment medInfo = new DrugInfoDialogFragment();
            android.support.v4.app.FragmentManager fm = getFragmentManager();
            medInfo.listener = MedsFragment.this;
            medInfo.setDrug(medication);
            medInfo.setParentView(row);
            medInfo.setActivity(activity);
            medInfo.setGlobalVars(app);
            medInfo.show(fm, "tt");
        }
    }

    /**
     * Rewrites an existing row in place. bolusTable must already point at this row's table.
     * onDrugEdited assigns it just before calling.
     */
    private void bindRowDetails(Medication med, View view) {
        // Concentration text is built the same way as in addMedRow.
        tempText = (TextView) view.findViewById(R.id.drugConcentration);
        tempText.setText(app.getNumberFormat().format(med.getMedConc()) +
                " " + med.getConcUnit() + " / " + resources.getString(R.string.ml));
        tempText = (TextView) view.findViewById(R.id.drugDose);
        // The dose text is rebuilt from the medication's current limits by the same rules as
        // loadMedications.
        String doseText = "";
        if (med.getMinValue(ageYears) > 0) {
            doseText = GlobalVars.arrowDown.toString() + " " + med.getMinValue(ageYears) + " " + med.getDisplayUnit();
        }
        if (med.getMaxValue(ageYears) > 0) {
            doseText += " " + GlobalVars.arrowUp.toString() + " " + med.getMaxValue(ageYears) + " " + med.getDisplayUnit();
        }
        if (med.getStepValue(ageYears) > 0) {
            doseText += " " + GlobalVars.arrowRight.toString() + " " + med.getStepValue(ageYears) + " " + med.getDisplayUnit();
        }
        if (med.getMaxTotalValue(ageYears) > 0) {
            doseText += " " + GlobalVars.sigmaSymbol.toString() + " " + med.getMaxTotalValue(ageYears) + " " + med.getDisplayUnit();
        }
        tempText.setText(doseText);
        // The rate is written with the app number format. For infusions this replaces the
        // String.valueOf text that onDrugEdited has just set.
        if (med.isInfusion()) {
            rateInput = (EditText) view.findViewById(R.id.InfRate);
            rateInput.setText(app.getNumberFormat().format(med.getInfRate()));
        }
        if (med.isShowBolusDoses() && showBolusDoses) {
            bolusTable.setVisibility(View.VISIBLE);
            bolusTable.setOnClickListener(new DoseClickListener(med, view));
            fillBolusDoseTable(bolusTable, med);
        } else {
            bolusTable.setVisibility(View.GONE);
        }
    }

    /**
     * Gives three lines: patient group label and route name joined by "+", then the weight label,
     * then the formatted weight and the kg string, for example "20" plus kg.
     */
    private String buildTargetText(Medication med) {
        ConversionState state = app.getPatient().buildWeightResult(med.getWeightType(app.getPatient().getAgeGroupIndex()));
        return med.getPatientGroupLabel(app.getPatient().getAgeYears()) + "+" + med.getRouteName() +
                "\n" + state.getWeightLabel() + "\n" +
                app.getNumberFormat().format(state.getValue()) + " " + resources.getString(R.string.kg);
    }

    /**
     * Opens CategoryDialogFragment for a header view. The dialog reports back through
     * onCategoryEdited.
     */
    private class CategoryClickListener implements View.OnClickListener {
        private Category category;
        private View row;

        public CategoryClickListener(Category cat, View anchorView) {
            category = cat;
            row = anchorView;
        }

        @Override
        public void onClick(View view) {
            CategoryDialogFragment categoryDetails = new CategoryDialogFragment();
            android.support.v4.app.FragmentManager fm = getFragmentManager();
            categoryDetails.saveCallback = MedsFragment.this;
            categoryDetails.setEntry(category);
            categoryDetails.setAnchorView(row);
            categoryDetails.setActivity(activity);

            categoryDetails.show(fm, "tt");
        }
    }

    /**
     * Must run after onActivityCreated, since it uses rootView, medList, prefsEditor and
     * resources.
     */
    private void setupList() {
        ((TextView) rootView.findViewById(R.id.patientData)).setText(
                app.describePatient(app.getPatient().getWeightKg(), resources)
        );

        inflater = (LayoutInflater) getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        app.reloadMedicationsIfNeeded();
        // Tab 3 and tab 5 get their own list and bolus setting. Any other stored value falls to
        // the default branch, which writes 2 back.
        switch (app.getPrefs().getInt("pref_activeTab", 2)) {
            case 3:
                // In alphabetical mode the list comes from app.filterMedications with the code for
                // this tab instead.
                if (sortAlphabetically)
                    medications = app.filterMedications(1);
                else
                    medications = app.getInfusionMedications();
                showBolusDoses = app.getDefaultPrefs().getBoolean("settings_show_userDoses_in_infusionFragment", true);
                prefsEditor.putInt("pref_activeTab", 3).commit();
                break;
            case 5:
                if (sortAlphabetically)
                    medications = app.filterMedications(99);
                else
                    medications = app.getFavoriteMedications();
                showBolusDoses = app.getDefaultPrefs().getBoolean("settings_show_userDoses_in_favoritesFragment", true);
                prefsEditor.putInt("pref_activeTab", 5).commit();
                break;
            default:
                if (sortAlphabetically)
                    medications = app.filterMedications(100);
                else
                    medications = app.getMedications();
                showBolusDoses = app.getDefaultPrefs().getBoolean("settings_show_userDoses_in_medsFragment", true);
                prefsEditor.putInt("pref_activeTab", 2).commit();
                break;
        }
        // The old rows are removed and the counters reset before the new task starts, because
        // addMedRow appends to medList and compares against lastCategoryId.
        lastCategoryId = -100;
        medList.removeAllViews();
        View sideIndex = rootView.findViewById(R.id.side_index);
        if (sideIndex != null)
            ((LinearLayout) sideIndex).removeAllViews();
        ageYears = app.getPatient().getAgeYears();
        currentRow = new DetailsRow();
        sideIndexLabels = new HashMap<Integer, String>();
        lastSection = "";
        rowCount = 0;
        categoryCount = 0;
        loadTask = new LoadMedsTask();
        // The "Test" argument is not read by loadMedications.
        loadTask.execute(new String[]{"Test"});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // app is set in onCreate, which the fragment lifecycle runs before onCreateView.
        sortAlphabetically = app.getDefaultPrefs().getBoolean("settings_meds_tab_sort_alphabetically", true);
        // Compact view is on only when the stored option is "0". The default "1" turns it off.
        compactView = app.getDefaultPrefs().getString("settings_meds_tab_view_options", "1").equals("0");
        if (sortAlphabetically) {
            rootView = inflater.inflate(R.layout.medlist_alphabetically, container, false);
        } else {
            rootView = inflater.inflate(R.layout.medlist, container, false);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (GlobalVars) getActivity().getApplication();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCategoryEdited(Category category, View anchorView, boolean saved) {
        // Only a saved category is acted on. Cancel does nothing here.
        if (saved) {
            app.saveCategory(category, false);
            TextView tv = (TextView) anchorView.findViewById(R.id.categoryName);
            tv.setText(category.getName());
        }
    }

    @Override
    public void onRateChanged(Medication medication) {
        // The new rate is saved to the database before app.prepareMedication runs on the
        // medication.
        app.getDbHelper().replaceMedication(medication, medication.getListId(), false, null);
        app.prepareMedication(medication);
    }

    @Override
    public void onDrugEdited(Medication medication, View anchorView, boolean saveOK) {
        if (saveOK) {
            // On the infusions tab a row that is no longer an infusion is hidden, and on the
            // favourites tab one that is no longer a favourite, without rebuilding the list.
            switch (app.getPrefs().getInt("pref_activeTab", 2)) {
                case 3:
                    if (!medication.isInfusion())
                        anchorView.setVisibility(View.GONE);
                    break;
                case 5:
                    if (!medication.isFavorite())
                        anchorView.setVisibility(View.GONE);
                    break;

            }
            // A medication still shown in the list is redrawn in place. Otherwise its row is
            // hidden.
            if (medication.getShowInList() == 1) {
                ((TextView) anchorView.findViewById(R.id.medsTarget)).setText(buildTargetText(medication));
                bolusTable = (TableLayout) anchorView.findViewById(R.id.viewBolusDoses);
                if (medication.isShowBolusDoses() && showBolusDoses) {
                    bolusTable.setVisibility(View.VISIBLE);
                    bolusTable.setOnClickListener(new MedsFragment.DoseClickListener(medication, anchorView));
                    fillBolusDoseTable(bolusTable, medication);
                } else {
                    bolusTable.setVisibility(View.GONE);
                }

                if (medication.getRoute() == 1) {
                    EditText rateInput = (EditText) anchorView.findViewById(R.id.InfRate);
                    rateInput.setText(String.valueOf(medication.getInfRate()));
                }
                // app.prepareMedication runs before bindRowDetails, so the redrawn texts use the
                // prepared values.
                app.prepareMedication(medication);
                bindRowDetails(medication, anchorView);
            } else {
                anchorView.setVisibility(View.GONE);
            }
            // The medication is saved in every saved case, even when the row was hidden.
            app.getDbHelper().replaceMedication(medication, medication.getListId(), false, null);
        }
    }

    @Override
    public void onResult(boolean selection) {
        // Only a confirmed selection rebuilds the list.
        if (selection)
            setupList();
    }

    @Override
    public void onBolusDosesSaved(Medication medication, View anchorView, boolean saved) {
        // The local table shadows the bolusTable field, so this path leaves the field alone.
        TableLayout bolusTable;
        if (saved && showBolusDoses) {
            bolusTable = (TableLayout) anchorView.findViewById(R.id.viewBolusDoses);
            fillBolusDoseTable(bolusTable, medication);
            app.prepareMedication(medication);
            app.getDbHelper().replaceMedication(medication, medication.getListId(), false, null);
        }
    }

    // scrolls to the row whose id is stored in the clicked index entry's tag
    private View.OnClickListener scrollToRowClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            View child = rootView.findViewById((Integer) view.getTag());
            // getTop is the row's offset inside medList, used as the vertical scroll target.
            medScrollView.smoothScrollTo(0, child.getTop());
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        medList = (LinearLayout) rootView.findViewById(R.id.medlist);
        medScrollView = (ScrollView) rootView.findViewById(R.id.scrollview_medlist);
        prefs = app.getPrefs();
        prefsEditor = prefs.edit();
        activity = getActivity();
        resources = activity.getResources();
        // Built-in medications are installed on the first creation that finds the flag set. The
        // flag is then cleared so later creations skip this.
        if (app.getPrefs().getBoolean("installBuiltIn", false)) {
            app.installBuiltInMedications();
            app.getPrefsEditor().putBoolean("installBuiltIn", false).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The whole list is rebuilt on every resume, so edits made elsewhere show up.
        setupList();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the running load when the fragment is no longer visible.
        loadTask.cancel(true);
    }
}
