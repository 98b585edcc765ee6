/*
 * Shows every medication whose show-in-list value is 0 as a checkbox row in a full-screen dialog.
 * Checking or unchecking a row adds or removes that medication in selectedDrugs, keyed by its id.
 * OK writes the selection through GlobalVars and sets the options_recalcMeds preference flag; both
 * buttons call confirmListener, so it must be assigned before either is pressed.
 */
package com.obvozo.aneiv.ng.lite;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists medications whose getShowInList() is 0 as checkboxes. OK sets each checked one to 1,
 * passes it to saveMedication and reports true; Cancel only reports false.
 */
public class HiddenDrugsDialog extends DialogFragment {

	/**
	 * Kept in a field so the button handlers can dismiss it.
	 */
	private Dialog dialog;	
	

	private LinearLayout drugsContainer;
	
	private GlobalVars app;

	private ArrayList<Medication> medications;
	private Medication drug;
	
	private LinearLayout drugRow;
	private RelativeLayout drugView;

	private Button button;
	private CheckBox hiddenStatusCheckBox;
	private TextView drugNameText; 
	
	/**
	 * Receives true after OK has saved the selection, false on Cancel.
	 */
	public ConfirmListener confirmListener = null;
	
	/**
	 * Keyed by getMedId, so checking the same medication again only replaces its entry.
	 */
	private HashMap<Integer, Medication> selectedDrugs = new HashMap<Integer, Medication>();

	static interface ConfirmListener {
		public abstract void onResult(boolean confirm);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.hidden_drugs);
		app = (GlobalVars) getActivity().getApplication();

		drugsContainer = (LinearLayout) dialog.findViewById(R.id.hiddenDrugsContainer);

		// make the dialog fill the screen
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.alpha = 0;
		// Copies the window's current attributes over these params, then only width and height are
		// changed.
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.setCancelable(true);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		dialog.getWindow().setAttributes(lp);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		// Starts from an empty container and selection each time the dialog is built.
		drugsContainer.removeAllViews();
		selectedDrugs.clear();

		medications = app.getMedications();
		for (int i=0 ; i <medications.size() ; i++) {
			drug = medications.get(i);
			// Only medications with a show-in-list value of 0 get a row.
			if (drug.getShowInList() == 0) {
				drugRow = (LinearLayout) inflater.inflate(R.layout.hidden_drugs_drug, null);
				drugView = (RelativeLayout) drugRow.findViewById(R.id.hiddenDrugsView);

			    drugNameText = (TextView) drugView.findViewById(R.id.drugName);
			    drugNameText.setText(drug.getName());

			    hiddenStatusCheckBox = (CheckBox) drugView.findViewById(R.id.hiddenStatus);
			    // The tag carries the medication, so one listener shape serves every row and finds
			    // its drug from the checkbox.
			    hiddenStatusCheckBox.setTag(drug);
			    hiddenStatusCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Medication currentDrug = (Medication) buttonView.getTag();
						if (isChecked) selectedDrugs.put(currentDrug.getMedId(), currentDrug);
						else selectedDrugs.remove(currentDrug.getMedId());
					}
				});
			    
			    drugsContainer.addView(drugRow);
			}
		}
		
		
		button = (Button) dialog.findViewById(R.id.ok);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Each checked medication is set to show in the list and saved one by one.
			    for (Map.Entry<Integer, Medication> entry : selectedDrugs.entrySet()) {
			    	entry.getValue().setShowInList(1);
			    	app.saveMedication(entry.getValue());
			    }
			    // Stored as a preference flag, committed before the listener is told the result.
			    app.getPrefsEditor().putBoolean("options_recalcMeds", true).commit();
			    confirmListener.onResult(true);
				dialog.dismiss();
			}
		});
		
		button = (Button) dialog.findViewById(R.id.cancel);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmListener.onResult(false);
				dialog.dismiss();
			}
		});

		dialog.show();
		return dialog;
	}

}
