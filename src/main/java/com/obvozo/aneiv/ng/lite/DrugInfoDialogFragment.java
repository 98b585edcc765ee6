/*
 * Shows a full-screen dialog where the user views and edits one medication: concentration and
 * unit, dosing type, display type, per-age dose ranges, weight types, favorite and infusion flags,
 * a free-text comment and whether it stays in its list. The caller must hand in the global
 * helpers, the medication, the activity, the parent view and the listener before the fragment
 * builds its dialog. onCreateDialog fills every widget from the medication and wires the reset
 * buttons, which reload original values either from the medication itself or from its built-in
 * copy. Nothing is written back until OK, which copies every widget into the medication and
 * reports through the listener; Cancel reports without changes.
 */
package com.obvozo.aneiv.ng.lite;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class DrugInfoDialogFragment extends android.support.v4.app.DialogFragment {

	/**
	 * Callback for the dialog's outcome: on a successful OK it gets the edited medication, the
	 * parent view and true; when parsing fails it gets the same medication with false; on Cancel
	 * it gets null, null and false.
	 */
	interface DrugInfoListener {
		public void onDrugEdited(Medication drug, View view, boolean ok);
	}
	/**
	 * Must be set before the user presses OK or Cancel, because both handlers call it directly.
	 */
	public DrugInfoListener listener = null;
	/**
	 * setDrug points this and currentDrug at the same object; this one is used for the list id and
	 * the recreation check, while currentDrug is the one whose fields are edited in place.
	 */
	private Medication drug = null;
	private Dialog dialog;
	/**
	 * Only read as a fallback source for currentDrug, at position index, when currentDrug is still
	 * null in onCreateDialog.
	 */
	private ArrayList<ContactHolder> drugList;
	private GlobalVars globalVars;
	private Resources resources;
	private LinearLayout dosePerKiloLayout;
	private LinearLayout dosePerKiloPerTimeUnitLayout;
	private Spinner dosagePerKiloSpinner;
	private Spinner displaySpinner;
	private EditText minAdultEdit;
	private EditText minPediatricEdit;
	private EditText minInfantEdit;
	private EditText maxAdultEdit;
	private EditText maxPediatricEdit;
	private EditText maxInfantEdit;
	private EditText maxTotalAdultEdit;
	private EditText maxTotalPediatricEdit;
	private EditText maxTotalInfantEdit;
	private EditText stepAdultEdit;
	private EditText stepPediatricEdit;
	private EditText stepInfantEdit;
	private EditText concentrationEdit;
	private Spinner concentrationUnitSpinner;
	private CheckBox removeFromListCheckBox;
	private CheckBox updateWithBuiltInCheckBox;
	private ImageButton resetDisplayButton;
	private ImageButton resetPediatricButton;
	private ImageButton resetAdultButton;
	private ImageButton resetInfantButton;
	private ImageButton resetConcentrationButton;
	private CheckBox toggleUserDosesCheckBox;
	/**
	 * Both toggle buttons keep their on/off state as a Boolean in the view tag; green background
	 * means on, and the OK handler reads the tag back.
	 */
	Button toggleFavButton;
	Button toggleInfButton;
	private Medication currentDrug;
	/**
	 * Chooses where the reset buttons take their originals from; list id 100 always answers false,
	 * and its checkbox is hidden in onCreateDialog.
	 */
	private boolean isUpdateWithBuiltIn() {
		if (drug.getListId() == 100)
			return false; // builtInDrugs doesn't have update option
		else
			return updateWithBuiltInCheckBox.isChecked();
	}
	/**
	 * Every reset method follows this pattern: pick the built-in copy looked up by med id when
	 * updating is wanted, fall back to currentDrug with a toast if that lookup returns null, then
	 * write the original values into the widgets only; currentDrug itself changes only when OK is
	 * pressed.
	 */
	private void resetConcentration() {
		Medication bi;
		if (isUpdateWithBuiltIn()) {
			bi = globalVars.loadBuiltInMedication(currentDrug.getMedId());
			if (bi == null) { bi = currentDrug; Toast.makeText(globalVars.getContext(), "Drug not found in BuiltIn!", Toast.LENGTH_SHORT).show(); }
		}
		else
			bi = currentDrug;
		concentrationEdit.setText(globalVars.getNumberFormat().format(bi.getOriginalConc()));
		concentrationUnitSpinner.setSelection(bi.getOriginalConcType());
	}
	/**
	 * Restores the dosage-type spinner to the original type code, which is used directly as the
	 * spinner position.
	 */
	private void resetDosagePerKilo() {
		Medication bi;
		if (isUpdateWithBuiltIn()) {
			bi = globalVars.loadBuiltInMedication(currentDrug.getMedId());
			if (bi == null) { bi = currentDrug; Toast.makeText(globalVars.getContext(), "Drug not found in BuiltIn!", Toast.LENGTH_SHORT).show(); }
		}
		else
			bi = currentDrug;
		dosagePerKiloSpinner.setSelection(bi.getOriginalType());
	}
	/**
	 * Maps a stored display code to its spinner position, filled from drug_display_types_values
	 * only for route 1; e.g. an array of "3" then "1" gives code 3 to position 0 and code 1 to
	 * position 1.
	 */
	private android.support.v4.util.SparseArrayCompat<Integer> displayTypeMap = new android.support.v4.util.SparseArrayCompat<Integer>();
	/**
	 * Reached only from the reset button wired in the route-1 branch, so displayTypeMap has been
	 * filled by then.
	 */
	private void resetDisplay() {
		Medication bi;
		if (isUpdateWithBuiltIn()) {
			bi = globalVars.loadBuiltInMedication(currentDrug.getMedId());
			if (bi == null) { bi = currentDrug; Toast.makeText(globalVars.getContext(), "Drug not found in BuiltIn!", Toast.LENGTH_SHORT).show(); }
		}
		else
			bi = currentDrug;
		displaySpinner.setSelection(displayTypeMap.get(bi.getOriginalDisplay()));
	}
	/**
	 * Index 0 is the adult slot, matching the first part of each '#'-separated range string and
	 * weight type slot 0.
	 */
	private void resetAdultDoses() {
		Medication bi;
		if (isUpdateWithBuiltIn()) {
			bi = globalVars.loadBuiltInMedication(currentDrug.getMedId());
			if (bi == null) { bi = currentDrug; Toast.makeText(globalVars.getContext(), "Drug not found in BuiltIn!", Toast.LENGTH_SHORT).show(); }
		}
		else
			bi = currentDrug;
		minAdultEdit.setText(globalVars.getNumberFormat().format(bi.getOriginalMinValue(0)));
		maxAdultEdit.setText(globalVars.getNumberFormat().format(bi.getOriginalMaxValue(0)));
		stepAdultEdit.setText(globalVars.getNumberFormat().format(bi.getOriginalStepValue(0)));
		maxTotalAdultEdit.setText(globalVars.getNumberFormat().format(bi.getOriginalMaxDoseValue(0)));
	}
	/**
	 * Same as the adult reset, using slot 1 for pediatric values.
	 */
	private void resetPediatricDoses() {
		Medication bi;
		if (isUpdateWithBuiltIn()) {
			bi = globalVars.loadBuiltInMedication(currentDrug.getMedId());
			if (bi == null) { bi = currentDrug; Toast.makeText(globalVars.getContext(), "Drug not found in BuiltIn!", Toast.LENGTH_SHORT).show(); }
		}
		else
			bi = currentDrug;
		minPediatricEdit.setText(globalVars.getNumberFormat().format(bi.getOriginalMinValue(1)));
		maxPediatricEdit.setText(globalVars.getNumberFormat().format(bi.getOriginalMaxValue(1)));
		stepPediatricEdit.setText(globalVars.getNumberFormat().format(bi.getOriginalStepValue(1)));
		maxTotalPediatricEdit.setText(globalVars.getNumberFormat().format(bi.getOriginalMaxDoseValue(1)));
	}
	/**
	 * Same as the adult reset, using slot 2 for infant values.
	 */
	private void resetInfantDoses() {
		Medication bi;
		if (isUpdateWithBuiltIn()) {
			bi = globalVars.loadBuiltInMedication(currentDrug.getMedId());
			if (bi == null) { bi = currentDrug; Toast.makeText(globalVars.getContext(), "Drug not found in BuiltIn!", Toast.LENGTH_SHORT).show(); }
		}
		else
			bi = currentDrug;
		minInfantEdit.setText(globalVars.getNumberFormat().format(bi.getOriginalMinValue(2)));
		maxInfantEdit.setText(globalVars.getNumberFormat().format(bi.getOriginalMaxValue(2)));
		stepInfantEdit.setText(globalVars.getNumberFormat().format(bi.getOriginalStepValue(2)));
		maxTotalInfantEdit.setText(globalVars.getNumberFormat().format(bi.getOriginalMaxDoseValue(2)));
	}
	/**
	 * Parses the user's decimal text in the OK handler; anything it throws is caught there and
	 * turned into a failed save.
	 */
	private DecimalInputParser textParser = new DecimalInputParser();
	/**
	 * Position in drugList used by the fallback in onCreateDialog.
	 */
	private int index = 0;
	
	/**
	 * This and the other setters must run before the dialog is built; onCreateDialog dereferences
	 * globalVars, drug and activity directly.
	 */
	public void setGlobalVars(GlobalVars globalVars) {
		this.globalVars = globalVars;
	}
	
	public void setDrug(Medication drug) {
		this.drug = drug;
		this.currentDrug = drug;
	}

	private Activity activity = null;
	/**
	 * The dialog and its inflated views are built on this activity.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	private View parentView = null;
	public void setParentView(View parentView) {
		this.parentView = parentView;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog built by the superclass is not used; a plain Dialog is built below instead.
		super.onCreateDialog(savedInstanceState);
		// Recreated by the system (rotation, restore), the fragment has none of the fields the
		// caller sets, so it closes instead of building the dialog.
		if (drug == null) {
			// Turning off showsDialog before dismissing keeps DialogFragment from treating the
			// null return as a dialog to show.
			setShowsDialog(false);
			dismiss();
			return null;
		}
        
		this.setCancelable(true);
        // The fragment and the dialog are both made cancelable, so back or an outside touch closes
        // it without calling the listener.
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.show_med_info_favs2);
        resources = getResources();
        
        if (currentDrug == null) { currentDrug = (Medication) drugList.get(index); };
        // The current window attributes are copied and then width and height forced to
        // MATCH_PARENT, so the dialog fills the screen; the soft keyboard stays hidden on open
        // although the form has many text fields.
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.alpha = 0.0f;
	    wmlp.copyFrom(dialog.getWindow().getAttributes());
	    wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
	    wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
	    dialog.setCancelable(true);
	    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	    dialog.getWindow().setAttributes(wmlp);
        removeFromListCheckBox = (CheckBox) dialog.findViewById(R.id.removeFromList);
        updateWithBuiltInCheckBox = (CheckBox) dialog.findViewById(R.id.updateWithBuiltIn);

        // The list record supplies the name and id shown as "name, #id"; the title joins
        // medication name, formatted concentration, unit and volume label.
        ListInfo record = globalVars.loadRecord(drug.getListId());

        dialog.setTitle(currentDrug.getMedName() + " " + globalVars.getNumberFormat().format(currentDrug.getMedConc()) + " " + currentDrug.getConcUnit() + " / " + currentDrug.getMlUnitLabel());
		((TextView)dialog.findViewById(R.id.listId)).setText(record.getListName() + ", #" + record.getListId());
		
		LinearLayout commLL = (LinearLayout)dialog.findViewById(R.id.drugInfo_comments);
		// Each description is prefixed with a newline, the joined text goes through expandSymbols
		// and Html.fromHtml, and LinkMovementMethod makes any links in it clickable.
		if (currentDrug.hasDescriptions()) {
			TextView comment_tv = (TextView)activity.getLayoutInflater().inflate(R.layout.drug_info_comments_textview, null);
			StringBuilder comments = new StringBuilder("");
			for (String comment: currentDrug.getDescriptions())
				comments.append("\n").append(comment);
			comment_tv.setText(Html.fromHtml(GlobalVars.expandSymbols(comments.toString())));
			comment_tv.setMovementMethod(LinkMovementMethod.getInstance());
			commLL.addView(comment_tv);
		}
		
		// The user comment editor is appended after the built-in descriptions inside the dialog's
		// own hierarchy, which is why the OK handler can find R.id.userComment through
		// dialog.findViewById.
		LinearLayout userComLL = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.drug_info_user_comments_linearlayout, null);
		EditText userCommentET = (EditText)userComLL.findViewById(R.id.userComment);
		userCommentET.setText(currentDrug.getComment());
		commLL.addView(userComLL);

		// The reference note is shown for every list except id 100.
		if (drug.getListId() != 100)
			((TextView)dialog.findViewById(R.id.reference_info)).setVisibility(View.VISIBLE);
		if (currentDrug.hasReferences()) {
			LinearLayout refLL = (LinearLayout) dialog.findViewById(R.id.drugInfo_references);
			TextView ref_tv = (TextView)activity.getLayoutInflater().inflate(R.layout.drug_info_comments_textview, null);
			StringBuilder strRef = new StringBuilder("");
			int i=0;
			// References are numbered from 1 with a pre-increment, e.g. entries "A" and "B" become
			// "1) A<br />2) B<br />"; an entry starting with "http" is first wrapped as an anchor
			// to itself.
			for (String ref: currentDrug.getReferences()) {
				if (ref.startsWith("http"))
					ref = "<a href=\""+ref+"\">"+ref+"</>";
				strRef.append(++i).append(") ").append(ref).append("<br />");
			}
			ref_tv.setText(Html.fromHtml(GlobalVars.expandSymbols(strRef.toString())));
			ref_tv.setMovementMethod(LinkMovementMethod.getInstance());
			refLL.addView(ref_tv);
		}
        
        toggleFavButton = (Button) dialog.findViewById(R.id.toggleFav);
        // The tag set here is what the click handler flips and the OK handler reads, so it has to
        // be set before either runs.
        if (currentDrug.isFavorite()) {
        	toggleFavButton.setBackgroundColor(resources.getColor(R.color.green));
        	toggleFavButton.setTag(true);
        } else {
        	toggleFavButton.setBackgroundColor(resources.getColor(android.R.color.transparent));
        	toggleFavButton.setTag(false);
        }
        toggleFavButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each click swaps the tag and the background together so the color always shows
				// the stored state.
				if ((Boolean) v.getTag()) {
					v.setBackgroundColor(resources.getColor(android.R.color.transparent));
					v.setTag(false); 
				} else {
					v.setBackgroundColor(resources.getColor(R.color.green));
					v.setTag(true); 
				}
			}
		});

        toggleInfButton = (Button) dialog.findViewById(R.id.toggleInf);
        // The infusion tag is set only for route 1, and the OK handler reads it only for route 1
        // too; for other routes the button is hidden.
        if (currentDrug.getRoute() == 1) { // continuous infusion
	        if (currentDrug.isInfusion()) {
	        	toggleInfButton.setBackgroundColor(resources.getColor(R.color.green));
	        	toggleInfButton.setTag(true);
	        } else {
	        	toggleInfButton.setBackgroundColor(resources.getColor(android.R.color.transparent));
	        	toggleInfButton.setTag(false);
	        }
	        toggleInfButton.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					if ((Boolean) v.getTag()) {
						v.setBackgroundColor(resources.getColor(android.R.color.transparent));
						v.setTag(false); 
					} else {
						v.setBackgroundColor(resources.getColor(R.color.green));
						v.setTag(true); 
					}
				}
			});
        } else { // make toggleInfButton invisible for medications that should be
        		 // administrated bolus
        	toggleInfButton.setVisibility(View.GONE);
        }
        
        toggleUserDosesCheckBox = (CheckBox) dialog.findViewById(R.id.toggleUserDosesFavs);
        // The checkbox mirrors the show-bolus flag, saved back as 1 or 0 on OK.
        toggleUserDosesCheckBox.setChecked(currentDrug.isShowBolusDoses());
        ((Spinner)dialog.findViewById(R.id.adultWeightToUse)).setSelection(currentDrug.getWeightType(0));
        ((Spinner)dialog.findViewById(R.id.childrenWeightToUse)).setSelection(currentDrug.getWeightType(1));
        ((Spinner)dialog.findViewById(R.id.infantWeightToUse)).setSelection(currentDrug.getWeightType(2));
        ((Spinner)dialog.findViewById(R.id.prematureWeightToUse)).setSelection(currentDrug.getWeightType(3));

		Button okButton = (Button) dialog.findViewById(R.id.ok);
		// Flags, weight types and the comment are written before the try, so they stay applied
		// even if a later parse fails; inside the try, fields parsed before a failing one are also
		// already written, so a failed save can leave currentDrug partly updated.
		okButton.setOnClickListener(new Button.OnClickListener() {
			  public void onClick(View v) {
				  if (toggleUserDosesCheckBox.isChecked()) currentDrug.setShowBolusDoses(1);
				  	else currentDrug.setShowBolusDoses(0);
				  
				  // A checked removal box, which can only become checked through the confirmation
				  // prompt, hides the drug with showInList 0.
				  if (removeFromListCheckBox.isChecked()) currentDrug.setShowInList(0);
				  else currentDrug.setShowInList(1);
				  
				  Spinner adultSpinner = (Spinner) dialog.findViewById(R.id.adultWeightToUse);
				  // Slots 0 to 3 are adult, children, infant and premature; the spinner position
				  // itself is the stored weight type.
				  currentDrug.setWeightType(0, adultSpinner.getSelectedItemPosition());
				  Spinner pediatricSpinner = (Spinner) dialog.findViewById(R.id.childrenWeightToUse);
				  currentDrug.setWeightType(1, pediatricSpinner.getSelectedItemPosition());
				  Spinner infantSpinner = (Spinner) dialog.findViewById(R.id.infantWeightToUse);
				  currentDrug.setWeightType(2, infantSpinner.getSelectedItemPosition());
				  Spinner prematureSpinner = (Spinner) dialog.findViewById(R.id.prematureWeightToUse);
				  currentDrug.setWeightType(3, prematureSpinner.getSelectedItemPosition());

				  EditText userCommentET = (EditText) dialog.findViewById(R.id.userComment);
				  currentDrug.setComment(userCommentET.getText().toString());
				  
				  try {
					  currentDrug.setMedConc(textParser.parseValue(concentrationEdit.getText().toString(), false));
					  // The concentration type is stored as the spinner position turned into a
					  // string.
					  currentDrug.setMedConcType(String.valueOf(concentrationUnitSpinner.getSelectedItemPosition()));
					  if (currentDrug.getRoute() == 1) { // continuous infusion
					  	  // Inverse of displayTypeMap: the spinner position is turned back into
					  	  // its code from the same array before storing.
					  	  currentDrug.setDisplay(resources.getStringArray(R.array.drug_display_types_values)[displaySpinner.getSelectedItemPosition()]);
					  	  if ((boolean) toggleInfButton.getTag()) currentDrug.setInfusion(1);
					  	  else currentDrug.setInfusion(0);
					  }
					  if ((boolean)toggleFavButton.getTag()) currentDrug.setFavorite(1);
					  else currentDrug.setFavorite(0);

					  // The spinner position is stored as the medication type, the same code that
					  // getMedTypeCode supplies when the dialog opens.
					  currentDrug.setMedType(dosagePerKiloSpinner.getSelectedItemPosition());
					  // Each range is stored as "adult#pediatric#infant#premature", the same order
					  // the loading code splits on, e.g. min values 0.1, 0.05 and 0.02 become
					  // "0.1#0.05#0.02#0"; the premature value, which has no field here, is kept.
					  // Slot 5 gets the min values, 6 max, 7 step and 15 max total.
					  currentDrug.setArrayField(5, textParser.parseValue(minAdultEdit.getText().toString(), false)+"#"+textParser.parseValue(minPediatricEdit.getText().toString(), false)+"#"+textParser.parseValue(minInfantEdit.getText().toString(), false)+"#"+(currentDrug.getMinArray()+"#0").split("#")[3], false);
					  // Appending "#0" before splitting guarantees an element at index 3: a stored
					  // "1#2#3" gives "0", while "1#2#3#4" still gives "4".
					  currentDrug.setArrayField(6, textParser.parseValue(maxAdultEdit.getText().toString(), false)+"#"+textParser.parseValue(maxPediatricEdit.getText().toString(), false)+"#"+textParser.parseValue(maxInfantEdit.getText().toString(), false)+"#"+(currentDrug.getMaxArray()+"#0").split("#")[3], false);
					  currentDrug.setArrayField(7, textParser.parseValue(stepAdultEdit.getText().toString(), false)+"#"+textParser.parseValue(stepPediatricEdit.getText().toString(), false)+"#"+textParser.parseValue(stepInfantEdit.getText().toString(), false)+"#"+(currentDrug.getStepArray()+"#0").split("#")[3], false);
					  currentDrug.setArrayField(15, textParser.parseValue(maxTotalAdultEdit.getText().toString(), false)+"#"+textParser.parseValue(maxTotalPediatricEdit.getText().toString(), false)+"#"+textParser.parseValue(maxTotalInfantEdit.getText().toString(), false)+"#"+(currentDrug.getMaxTotalArray()+"#0").split("#")[3], false);
				  } catch (Exception e) {
					  // On failure the user sees a toast, the exception is logged, the listener
					  // gets false, and the dialog stays open so the values can be corrected and
					  // OK pressed again.
					  Toast.makeText(getActivity(), resources.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
					  globalVars.logException("ShowDrugInfo_DF", "onCreateDialog E 1", e);
					  listener.onDrugEdited(currentDrug, parentView, false);
					  return;
				  }
				  
				  // Only a full successful save reports true and closes the dialog.
				  listener.onDrugEdited(currentDrug, parentView, true);
				  dialog.dismiss();
			  }
			});
		
		Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Cancel reports no medication; since edits reach currentDrug only through OK,
				// nothing has been changed on it.
				listener.onDrugEdited(null, null, false);
				dialog.dismiss();
			}
		});
		
			// List id 100 gets neither the remove option nor the update-with-built-in option.
			if (drug.getListId() == 100) {
				removeFromListCheckBox.setVisibility(View.GONE);
				updateWithBuiltInCheckBox.setVisibility(View.GONE);
			} else {
				// setSelected affects the selected state, not the checked state; the tag carries
				// the medication name for the confirmation title.
				removeFromListCheckBox.setSelected(false);
				removeFromListCheckBox.setTag(drug.getMedName());
				removeFromListCheckBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The box stays unchecked until the prompt's OK checks it; saving reads
						// isChecked, so only a confirmed removal hides the drug from the list.
						if (removeFromListCheckBox.isChecked()) {
							removeFromListCheckBox.setChecked(false);
							android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(getContext());
							alertBuilder.setTitle(resources.getString(R.string.delete_drug_title)+" "+removeFromListCheckBox.getTag());
							alertBuilder.setMessage(resources.getString(R.string.delete_drug_text))
										.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												removeFromListCheckBox.setChecked(true);
											}
										});
							android.support.v7.app.AlertDialog alertDialog = alertBuilder.create();
							alertDialog.show();
						}
					}
				});
			}

        // Which dosage layout is visible depends on the route: per-time-unit for continuous
        // infusion, per-kilo for bolus.
        dosePerKiloLayout = (LinearLayout)dialog.findViewById(R.id.dosePerKilo_LL);
        dosePerKiloPerTimeUnitLayout = (LinearLayout)dialog.findViewById(R.id.dosePerKiloPerTimeUnit_LL);
		dosagePerKiloSpinner = (Spinner) dialog.findViewById(R.id.drug_dosage_per_kilo_spinner);
		// The dosage spinner starts at the stored type code, which its reset button restores from
		// the chosen source.
		dosagePerKiloSpinner.setSelection(currentDrug.getMedTypeCode());
		ImageButton resetDosageButton = (ImageButton) dialog.findViewById(R.id.reset_dosage_per_kilo);
		resetDosageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetDosagePerKilo();
			}
		});
        if (currentDrug.getRoute() == 1) { // continuous infusion
        	// The map is filled before the display spinner is positioned, because setting the
        	// selection looks up the stored display code in it.
        	String[] drug_display_types_values = resources.getStringArray(R.array.drug_display_types_values);
            for (int i = 0; i < drug_display_types_values.length; ++i)
            	displayTypeMap.put(Integer.valueOf(drug_display_types_values[i]), i);

            dosePerKiloLayout.setVisibility(View.GONE);
            dosePerKiloPerTimeUnitLayout.setVisibility(View.VISIBLE);
            
            displaySpinner = (Spinner) dialog.findViewById(R.id.drug_display_spinner);
            displaySpinner.setSelection(displayTypeMap.get(currentDrug.getDisplay()));
            resetDisplayButton = (ImageButton) dialog.findViewById(R.id.reset_display);
            resetDisplayButton.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				resetDisplay();
    			}
    		});
        } else { // bolus
            dosePerKiloLayout.setVisibility(View.VISIBLE);
            dosePerKiloPerTimeUnitLayout.setVisibility(View.GONE);
        }

		concentrationEdit = (EditText) dialog.findViewById(R.id.drug_concentration);
		// Only the concentration text has its commas turned into dots, so in a locale with a
		// decimal comma it shows a dot while the dose fields keep the locale format.
		concentrationEdit.setText(globalVars.getNumberFormat().format(currentDrug.getMedConc()).replace(',', '.'));
		concentrationUnitSpinner = (Spinner) dialog.findViewById(R.id.drug_concentration_spinner);
		concentrationUnitSpinner.setSelection(currentDrug.getMedConcType());
		resetConcentrationButton = (ImageButton) dialog.findViewById(R.id.reset_concentration);
		resetConcentrationButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetConcentration();
			}
		});

		minAdultEdit = (EditText) dialog.findViewById(R.id.drug_min_adult);
		// Each dose field takes one of the first three parts of its '#'-separated string, in
		// adult, pediatric, infant order; the fourth, premature part has no field and is only
		// carried through on save.
		minAdultEdit.setText(globalVars.getNumberFormat().format(Float.valueOf(currentDrug.getMinArray().split("#")[0].trim())));
		minPediatricEdit = (EditText) dialog.findViewById(R.id.drug_min_pediatric);
		minPediatricEdit.setText(globalVars.getNumberFormat().format(Float.valueOf(currentDrug.getMinArray().split("#")[1])));
		minInfantEdit = (EditText) dialog.findViewById(R.id.drug_min_infant);
		minInfantEdit.setText(globalVars.getNumberFormat().format(Float.valueOf(currentDrug.getMinArray().split("#")[2])));
		maxAdultEdit = (EditText) dialog.findViewById(R.id.drug_max_adult);
		maxAdultEdit.setText(globalVars.getNumberFormat().format(Float.valueOf(currentDrug.getMaxArray().split("#")[0])));
		maxPediatricEdit = (EditText) dialog.findViewById(R.id.drug_max_pediatric);
		maxPediatricEdit.setText(globalVars.getNumberFormat().format(Float.valueOf(currentDrug.getMaxArray().split("#")[1])));
		maxInfantEdit = (EditText) dialog.findViewById(R.id.drug_max_infant);
		maxInfantEdit.setText(globalVars.getNumberFormat().format(Float.valueOf(currentDrug.getMaxArray().split("#")[2])));
		stepAdultEdit = (EditText) dialog.findViewById(R.id.drug_step_adult);
		stepAdultEdit.setText(globalVars.getNumberFormat().format(Float.valueOf(currentDrug.getStepArray().split("#")[0])));
		stepPediatricEdit = (EditText) dialog.findViewById(R.id.drug_step_pediatric);
		stepPediatricEdit.setText(globalVars.getNumberFormat().format(Float.valueOf(currentDrug.getStepArray().split("#")[1])));
		stepInfantEdit = (EditText) dialog.findViewById(R.id.drug_step_infant);
		stepInfantEdit.setText(globalVars.getNumberFormat().format(Float.valueOf(currentDrug.getStepArray().split("#")[2])));
		maxTotalAdultEdit = (EditText) dialog.findViewById(R.id.drug_maxtotal_adult);
		maxTotalAdultEdit.setText(globalVars.getNumberFormat().format(Float.valueOf(currentDrug.getMaxTotalArray().split("#")[0])));
		maxTotalPediatricEdit = (EditText) dialog.findViewById(R.id.drug_maxtotal_pediatric);
		maxTotalPediatricEdit.setText(globalVars.getNumberFormat().format(Float.valueOf(currentDrug.getMaxTotalArray().split("#")[1])));
		maxTotalInfantEdit = (EditText) dialog.findViewById(R.id.drug_maxtotal_infant);
		maxTotalInfantEdit.setText(globalVars.getNumberFormat().format(Float.valueOf(currentDrug.getMaxTotalArray().split("#")[2])));

		resetAdultButton = (ImageButton) dialog.findViewById(R.id.reset_adult);
		// Each age group has its own reset button, so restoring one group leaves the other two as
		// edited.
		resetAdultButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetAdultDoses();
			}
		});
		resetPediatricButton = (ImageButton) dialog.findViewById(R.id.reset_pediatric);
		resetPediatricButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetPediatricDoses();
			}
		});
		resetInfantButton = (ImageButton) dialog.findViewById(R.id.reset_infant);
		resetInfantButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetInfantDoses();
			}
		});

	    // The dialog is shown here before being returned to the fragment, and the debug line is
	    // logged only once every widget has been filled and wired.
	    dialog.show();
	    globalVars.logDebug("ShowDrugInfo_DF", "Dialog created without errors!");
        return dialog;
	}

}
