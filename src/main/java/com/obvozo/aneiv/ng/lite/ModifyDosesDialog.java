/*
 * Builds a dialog for editing the five bolus doses of one Medication, which are stored as a single
 * semicolon-separated string. The caller must set the entry, activity, view and listener before
 * the fragment is shown. onCreateDialog splits the stored string into five text fields. The OK
 * button rebuilds the string from those fields, writes it back into the Medication and passes it
 * to the listener along with the saved view, while Cancel closes the dialog without changing the
 * entry.
 */
package com.obvozo.aneiv.ng.lite;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ModifyDosesDialog extends android.support.v4.app.DialogFragment {

    private Dialog dialog;
    private Activity activity;
    /**
     * Passed back unchanged to the listener when the doses are saved.
     */
    private View view;
    /**
     * The medication whose dose string is read when the dialog opens and overwritten on OK; null
     * means the fragment was recreated by the system without the setters being called.
     */
    private Medication entry;
    private GlobalVars globals;
    private DecimalInputParser parser = new DecimalInputParser();
    /**
     * Must be set before OK is pressed, because the OK handler calls it without a check.
     */
    public DoseSaveListener listener = null;

    public void setGlobals(GlobalVars globalVars) {
        this.globals = globalVars;
    }

    public void setEntry(Medication entry) {
        this.entry = entry;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setView(View v) { this.view = v; }

    /**
     * This dialog only ever passes true for modified.
     */
    interface DoseSaveListener {
        void onBolusDosesSaved(Medication med, View view, boolean modified);
    }

    // builds the dialog for editing the user defined bolus doses
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreateDialog(savedInstanceState);
        // Recreated by the system (rotation, restore), the fragment has none of the fields the
        // caller sets, so it closes instead of building the dialog.
        if (entry == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }

        setCancelable(true);

        // custom dialog
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.modify_userdefined_doses);
        // Trailing empty items are dropped by split, so "1;2.5;5" gives three items and fields 3
        // and 4 fall back to "0" below.
        String[] doseArray = entry.getBolusDoses().split(";");
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.alpha = 0.0f;
        // Starts from the window's current attributes, then stretches the dialog to full screen
        // width while its height follows the content.
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(true);
        dialog.setTitle(entry.getMedName()+" "+entry.getMedConc()+" "+entry.getConcUnit()+" / "+entry.getMlUnitLabel());

        // The legend is the display unit per kg, and for route 1 it also gets a per-minute suffix
        // when the time factor is 60, otherwise a per-hour suffix.
        String legendDoseModifierDialog = entry.getDisplayUnit()+"/"+activity.getResources().getString(R.string.kg);
        if (entry.getRoute() == 1) {
            if (entry.getTimeFactor() == 60)
                legendDoseModifierDialog += "/"+activity.getResources().getString(R.string.minute);
            else
                legendDoseModifierDialog += "/"+activity.getResources().getString(R.string.hour);
        }
        ((TextView)dialog.findViewById(R.id.doseLegend)).setText(legendDoseModifierDialog);

        // dose 0
        EditText dose_0_edittext = (EditText)dialog.findViewById(R.id.modifyBolusDose_0);
        // A stored string with fewer than five items makes this index throw, and the catch shows
        // "0" in that field instead.
        try {
            dose_0_edittext.setText(doseArray[0]);
        } catch (IndexOutOfBoundsException | NullPointerException | IllegalArgumentException e) {
            dose_0_edittext.setText("0");
        }
        dose_0_edittext.addTextChangedListener(new DoseTextWatcher(dose_0_edittext));

        // dose 1
        EditText dose_1_edittext = (EditText)dialog.findViewById(R.id.modifyBolusDose_1);
        try {
            dose_1_edittext.setText(doseArray[1]);
        } catch (IndexOutOfBoundsException | NullPointerException | IllegalArgumentException e) {
            dose_1_edittext.setText("0");
        }
        dose_1_edittext.addTextChangedListener(new DoseTextWatcher(dose_1_edittext));

        // dose 2
        EditText dose_2_edittext = (EditText)dialog.findViewById(R.id.modifyBolusDose_2);
        try {
            dose_2_edittext.setText(doseArray[2]);
        } catch (IndexOutOfBoundsException | NullPointerException | IllegalArgumentException e) {
            dose_2_edittext.setText("0");
        }
        dose_2_edittext.addTextChangedListener(new DoseTextWatcher(dose_2_edittext));

        // dose 3
        EditText dose_3_edittext = (EditText)dialog.findViewById(R.id.modifyBolusDose_3);
        try {
            dose_3_edittext.setText(doseArray[3]);
        } catch (IndexOutOfBoundsException | NullPointerException | IllegalArgumentException e) {
            dose_3_edittext.setText("0");
        }
        dose_3_edittext.addTextChangedListener(new DoseTextWatcher(dose_3_edittext));

        // dose 4
        EditText dose_4_edittext = (EditText)dialog.findViewById(R.id.modifyBolusDose_4);
        try {
            dose_4_edittext.setText(doseArray[4]);
        } catch (IndexOutOfBoundsException | NullPointerException | IllegalArgumentException e) {
            dose_4_edittext.setText("0");
        }
        dose_4_edittext.addTextChangedListener(new DoseTextWatcher(dose_4_edittext));

        Button okayButton = (Button) dialog.findViewById(R.id.ok);
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String doses = "";

                EditText editText = (EditText) dialog.findViewById(R.id.modifyBolusDose_0);
                String s = editText.getText().toString().trim();
                // A blank field saves as "0" and a decimal comma becomes a point, so " 2,5 " is
                // stored as "2.5"; nothing is parsed, so any other text is kept as typed.
                s = s.equals("") ? "0" : s.replace(',', '.');
                doses += s + ";";

                editText = (EditText) dialog.findViewById(R.id.modifyBolusDose_1);
                s = editText.getText().toString().trim();
                s = s.equals("") ? "0" : s.replace(',', '.');
                doses += s + ";";

                editText = (EditText) dialog.findViewById(R.id.modifyBolusDose_2);
                s = editText.getText().toString().trim();
                s = s.equals("") ? "0" : s.replace(',', '.');
                doses += s + ";";

                editText = (EditText) dialog.findViewById(R.id.modifyBolusDose_3);
                s = editText.getText().toString().trim();
                s = s.equals("") ? "0" : s.replace(',', '.');
                doses += s + ";";

                editText = (EditText) dialog.findViewById(R.id.modifyBolusDose_4);
                s = editText.getText().toString().trim();
                s = s.equals("") ? "0" : s.replace(',', '.');
                // The last value has no trailing separator, so the string always holds five items
                // and four semicolons, for example "0;1;2.5;0;0".
                doses += s;

                // The entry is updated before the listener runs, so the listener sees the new
                // doses; the dialog is closed only afterwards.
                entry.setBolusDoses(doses);
                listener.onBolusDosesSaved(entry, view, true);
                dialog.cancel();

            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // The dialog is shown here as well as returned to the fragment.
        dialog.show();

        return dialog;
    }

    private class DoseTextWatcher implements TextWatcher {

        public DoseTextWatcher(EditText edittext) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

}
