/*
 * Shows a patient screen where age, weight, height and sex are entered, and keeps the shared
 * patient object in GlobalVars and the stored preferences in step with it. Every text watcher,
 * spinner listener and the sex toggle passes its value to applyInput with a field code. applyInput
 * updates the patient, commits a preference and then calls refreshDisplay, which fills in the
 * derived weights, BMI and BSA. onCreate must run before onActivityCreated, which looks up the
 * views that refreshDisplay later uses. onResume writes the patient's values back into the fields,
 * which fires the watchers again. The new-patient dialog resets the patient and many stored values
 * to defaults.
 */
package com.obvozo.aneiv.ng.lite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

/**
 * Implements HiddenDrugsDialog.ConfirmListener, but its onResult callback is empty, so a
 * confirmation from that dialog changes nothing on this screen.
 */
public class PatientFragment extends android.support.v4.app.Fragment implements HiddenDrugsDialog.ConfirmListener {

	private static String logTag = "PatientFragment:";
	
	private SharedPreferences prefs;
	/**
	 * Taken from prefs.edit() in onActivityCreated and used only in onResume; every other write
	 * here goes through globalVars.getPrefsEditor().
	 */
	private SharedPreferences.Editor prefsEditor;
	private GlobalVars globalVars; //Global variable store
	
	/**
	 * A scratch reference that is reassigned to whichever TextView is being wired or updated, so
	 * it holds nothing meaningful between calls.
	 */
	private TextView valueView;
	
	private EditText weightField; //Variable for the weight field
	private EditText heightField; //Variable for the height field
	private Bundle myMessage;
	
	private EditText ageField;
	
	private View rootView;

	private Resources resources;
	
	private ToggleButton sexToggle;
	private Spinner spinner;
	
	/**
	 * One parser is shared by the weight and height fields; its isChanged and isEmpty state
	 * describe the most recent parseValue call, so they must be read right after that call.
	 */
	private DecimalInputParser validator = new DecimalInputParser();
	
	/**
	 * These three layouts stay null until onActivityCreated, so refreshDisplay and
	 * heightTypeListener must not run before then.
	 */
	private LinearLayout estWeightLayout = null;
	private LinearLayout adultWeightLayout = null;
	private LinearLayout heightLayout = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
    	
    	// attachToRoot is false because the fragment manager adds the returned view to the
    	// container itself.
    	rootView  = inflater.inflate(R.layout.patient, container,false);
    	
    	return rootView;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
    	// Requires the activity's Application to be a GlobalVars, otherwise this cast throws
    	// ClassCastException.
    	globalVars = (GlobalVars) getActivity().getApplication(); 
    	
    	resources = getResources();
    	
    	myMessage = new Bundle();
		
	}
	
	@Override
	 public void onResult(boolean success)
	 {
	 }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		 // This runs after onCreateView, so rootView is already inflated for the findViewById
		 // calls below.
		 super.onActivityCreated(savedInstanceState);
		 
		//Instantiate the shared preferences object
		prefs = globalVars.getPrefs();
		
		//Instantiate the shared preferences editor
		prefsEditor = prefs.edit();
		
			//Set the active tab to 0 
	    globalVars.getPrefsEditor().putInt("pref_activeTab", 0).commit();
	    
	    // Cached so refreshDisplay can switch between the adult and child result rows and show or
	    // hide the height-in-cm row.
	    estWeightLayout=(LinearLayout)rootView.findViewById(R.id.estWeightChildren);
	    adultWeightLayout=(LinearLayout)rootView.findViewById(R.id.adultWeights);
	    heightLayout=(LinearLayout)rootView.findViewById(R.id.heightCm);
		
	    ((Button)rootView.findViewById(R.id.newpatient)).setOnClickListener(newPatientListener);
	    ((Button)rootView.findViewById(R.id.emergency)).setOnClickListener(emergencyListener);

	    
		//help texts
	    valueView = (TextView) rootView.findViewById(R.id.gender);
	    // Tapping a label shows its hint text as a short toast through showHint.
	    valueView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHint(resources.getString(R.string.genderhint));
			}
		});
	    
		valueView = (TextView) rootView.findViewById(R.id.weighttxt);
		valueView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHint(resources.getString(R.string.weighthint));
			}
		});
		valueView = (TextView) rootView.findViewById(R.id.heighttxt);
		valueView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHint(resources.getString(R.string.heighthint));
			}
		});
		valueView = (TextView) rootView.findViewById(R.id.estweighttxt);
		valueView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHint(resources.getString(R.string.estweighthint));
			}
		});
		valueView = (TextView) rootView.findViewById(R.id.tbwtxt);
		valueView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHint(resources.getString(R.string.tbwhint));
			}
		});
		valueView = (TextView) rootView.findViewById(R.id.ibwtxt);
		valueView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHint(resources.getString(R.string.ibwhint));
			}
		});			
		valueView = (TextView) rootView.findViewById(R.id.adwtxt);
		valueView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHint(resources.getString(R.string.adwhint));
			}
		});
		valueView = (TextView) rootView.findViewById(R.id.bmitxt);
		valueView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHint(resources.getString(R.string.bmihint));
			}
		});	
		valueView = (TextView) rootView.findViewById(R.id.bsatxt);
		valueView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The BSA label goes through globalVars.showHint with the activity, not this
				// fragment's showHint, so it does not get the local hint prefix.
				globalVars.showHint(getActivity(), resources.getString(R.string.bsahint));
			}
		});	

		
		//age	
		ageField = (EditText) rootView.findViewById(R.id.age);
		// The number input type keeps the field to digits, which suits the Integer.parseInt call
		// in applyInput code 1.
		ageField.setInputType(InputType.TYPE_CLASS_NUMBER);
		ageField.addTextChangedListener(ageWatcher); //Add the text change listener to the field
	        
        // The spinner field is reused for each of the three unit spinners; restoreAgeType selects
        // the stored age unit, and ageTypeListener then applies it to the patient.
        spinner = (Spinner) rootView.findViewById(R.id.ageTypeSpinner);
        spinner.setOnItemSelectedListener(ageTypeListener);
        restoreAgeType();
        
		//weight
		weightField = (EditText) rootView.findViewById(R.id.weight);
		weightField.addTextChangedListener(weightWatcher); //Add the text change listener to the field
		
		spinner = (Spinner) rootView.findViewById(R.id.weightTypeSpinner);
        spinner.setOnItemSelectedListener(weightTypeListener);
        // Restores the stored weight unit (default position 0), and weightTypeListener sets it on
        // the patient.
        spinner.setSelection(globalVars.getPrefs().getInt("pref_weightType", 0));

		//height
		heightField = (EditText) rootView.findViewById(R.id.height);
		heightField.addTextChangedListener(heightWatcher); //Add the text change listener to the field
        
        spinner = (Spinner) rootView.findViewById(R.id.heightTypeSpinner);
        spinner.setOnItemSelectedListener(heightTypeListener);
        spinner.setSelection(globalVars.getPrefs().getInt("pref_heightType", 0));	
		
		//sex			
        sexToggle=(ToggleButton) rootView.findViewById(R.id.togglesex);
		
		// Checked means male, matching how applyInput code 7 reads the toggle state.
		if( globalVars.getPatient().isMale() ){
			sexToggle.setChecked(true);
		} else {
			sexToggle.setChecked(false);
		}
		
		sexToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checked state is sent as the string "true" or "false", which applyInput
				// turns back into a boolean with Boolean.parseBoolean.
				applyInput(Boolean.toString(sexToggle.isChecked()), 7);
			}
		});

	}
	
	/**
	 * Spinner positions 0 to 3 map one-to-one onto the patient's age unit and pref_ageType; any
	 * other position changes nothing but still refreshes the display.
	 */
	private AdapterView.OnItemSelectedListener ageTypeListener =
            new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int pos, long id) {
        	
        	// The age field is enabled again on every selection, so moving away from position 3,
        	// which disables it, makes it editable again.
        	ageField = (EditText) rootView.findViewById(R.id.age);
        	ageField.setEnabled(true);
        	
        	switch (pos) {
            		case 0:
            			globalVars.getPatient().setAgeUnit(0);
            			globalVars.getPrefsEditor().putInt("pref_ageType",0).commit();
            			break;
            			
            		case 1:
            			globalVars.getPatient().setAgeUnit(1);
            			globalVars.getPrefsEditor().putInt("pref_ageType",1).commit();
            			break;	
            			
            		case 2:
            			globalVars.getPatient().setAgeUnit(2);
            			globalVars.getPrefsEditor().putInt("pref_ageType",2).commit();
            			break;
            			
            		// Position 3 is the one age unit where the typed age is switched off;
            		// refreshDisplay also shows no estimated weight for it.
            		case 3:
            			globalVars.getPatient().setAgeUnit(3);
            			globalVars.getPrefsEditor().putInt("pref_ageType",3).commit();
            			
            			//Disable the age field for this age type
            			ageField.setEnabled(false); 
            			break;
            		default:
            			break;
                }
        	
        	//Refresh the display
        	refreshDisplay();
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
	};
	
	/**
	 * Positions 0 and 1 select the weight unit on the patient and in pref_weightType;
	 * refreshDisplay then shows the weight again in kg.
	 */
	private AdapterView.OnItemSelectedListener weightTypeListener =
            new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        	switch (pos) {
        	
        		case 0:
        			globalVars.getPrefsEditor().putInt("pref_weightType",0).commit();
        			globalVars.getPatient().setWeightUnit(0);
        			break;
        					
        		case 1:	
        			globalVars.getPrefsEditor().putInt("pref_weightType",1).commit();
        			globalVars.getPatient().setWeightUnit(1);
        			break;
        		
        		default:
        			break;
            }
        	
        	//Refresh the display with the new values of weight
        	refreshDisplay();
        }

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
	};
	
	/**
	 * Position 0 hides the height-in-cm row right away; for positions 1 and 2 refreshDisplay shows
	 * the row with the converted height.
	 */
	private AdapterView.OnItemSelectedListener heightTypeListener =
            new AdapterView.OnItemSelectedListener() {

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

    	switch (pos) {
    	
    		case 0:
    			globalVars.getPatient().setHeightUnit(0);
    			globalVars.getPrefsEditor().putInt("pref_heightType",0).commit();
    	        // refreshDisplay hides this row too whenever getHeightUnitIndex is 0, so the two
    	        // stay consistent.
    	        heightLayout.setVisibility(View.GONE);
    			break;
    					
    		case 1:	
    			globalVars.getPatient().setHeightUnit(1);
    			globalVars.getPrefsEditor().putInt("pref_heightType",1).commit();
    			break;	
    			
    		case 2:	
    			globalVars.getPatient().setHeightUnit(2);
    			globalVars.getPrefsEditor().putInt("pref_heightType",2).commit();
    			break;
    		default:
    			break;
        }
    	
    	//Refresh the display
    	refreshDisplay();
    }

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
	};

	/**
	 * An empty field becomes "0" so that clearing the age sets the age to 0 instead of making
	 * Integer.parseInt fail and showing the error toast.
	 */
	private TextWatcher ageWatcher = new TextWatcher() {
	       public void afterTextChanged(Editable s){
	        	
	    		String content = "0";

	       		if(s.toString().length() > 0) {
	       			content = s.toString();
	       		}
	       		
	       		applyInput(content, 1);
	        }
	        public void  beforeTextChanged(CharSequence s, int start, int count, int after) { }
	        public void  onTextChanged(CharSequence s, int start, int before, int count) { }
	 };
	 
	 /**
	  * The raw text is passed on without a default; an empty or unparseable weight ends up as 0.0
	  * through the catch in applyInput code 2.
	  */
	 private TextWatcher weightWatcher = new TextWatcher() {
	       public void afterTextChanged(Editable s){
	    		applyInput(s.toString(), 2);
	        }
	        public void  beforeTextChanged(CharSequence s, int start, int count, int after) { }
	        public void  onTextChanged(CharSequence s, int start, int before, int count) { }
	 };
	 
	 /**
	  * Like the age watcher, an empty height field becomes "0" before it is parsed.
	  */
	 private TextWatcher heightWatcher = new TextWatcher() {
	       public void afterTextChanged(Editable s){
	        	
	    		String content = "0";

	       		if(s.toString().length() > 0) {
	       			content = s.toString();
	       		}
	       		
	    		applyInput(content, 3);
	       			
	        }
	        public void  beforeTextChanged(CharSequence s, int start, int count, int after) { }
	        public void  onTextChanged(CharSequence s, int start, int before, int count) { }
	 };


	 
	/**
	 * Asks for confirmation first; only the OK button resets the patient, and Cancel just closes
	 * the dialog.
	 */
	private View.OnClickListener newPatientListener =
	            new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	        	 
	        	  AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
	        	    
	        	  Resources resources = getResources();
	        	    
	        	  dialog.setTitle(resources.getString(R.string.newpatientquestion));
	        	  
	        	  dialog.setMessage(resources.getString(R.string.newpatientdescription));
	        	    
	        	    
	        	  dialog.setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        	      @Override
	        	      public void onClick(DialogInterface dialog, int which) {
	        	    	  
	        	               dialog.cancel();
	        	         }
	        	   });
	        	    
	        	    dialog.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
	        	               @Override
	        	               public void onClick(DialogInterface dialog, int which) {
	        	            	   
	        	            	   // These result fields are set to NA first; the onResume call at
	        	            	   // the end refills them from the new defaults.
	        	            	   valueView = (TextView) rootView.findViewById(R.id.ibw);
	        		       			valueView.setText(R.string.na);
	        		       				        		
	        		       		valueView = (TextView) rootView.findViewById(R.id.calculatedweight);
	        		       			valueView.setText(R.string.na);
	        		       			
	        		       		valueView = (TextView) rootView.findViewById(R.id.bmi);
	        		       			valueView.setText(R.string.na);
	        	            	   
	        	            	   // The puts that follow are only buffered; the commit calls
	        	            	   // further down write them, since getPrefsEditor() is used for
	        	            	   // every put here.
	        	            	   globalVars.getPrefsEditor().putString("pref_initials", "NA");
	        	            	   
		        	            	//Age
		        	                globalVars.getPrefsEditor().putInt("pref_age",55);
		        	                // Default age 55 is also the fallback applyInput code 1 uses
		        	                // when parsing fails.
		        	                globalVars.getPatient().setAge(55);
		        	                
		        	                //Weight
									globalVars.getPrefsEditor().putFloat("pref_weight",60);
									globalVars.getPatient().setWeightInput(60.00);
					                
					                //Height
									globalVars.getPrefsEditor().putFloat("pref_height",165);
									globalVars.getPatient().setHeight(165.00);
									// The height unit is reset to 0 together with the 165 value,
									// so the patient is back in the same unit as the spinner reset
									// below.
									globalVars.getPatient().setHeightUnit(0);
									
									//Sex
									globalVars.getPrefsEditor().putBoolean("pref_sex", false);
									globalVars.getPatient().setMale(false);
		
									//Reset the age type
		        	                globalVars.getPrefsEditor().putInt("pref_ageType", 0);
		        	                // Weight and height spinners are moved to position 0 here; the
		        	                // age spinner follows when onResume calls restoreAgeType,
		        	                // which reads the pref_ageType 0 just stored.
		        	                globalVars.getPrefsEditor().putInt("pref_weightType", 0);
		        	                globalVars.getPrefsEditor().putInt("pref_heightType", 0);
		        	                ((Spinner) rootView.findViewById(R.id.weightTypeSpinner)).setSelection(0);
		        	                ((Spinner) rootView.findViewById(R.id.heightTypeSpinner)).setSelection(0);
		        	                
		        	                //Reset all of preop data to zero
		        	                globalVars.getPrefsEditor().putFloat("pref_preFasting",0); 
		        	                // Zeroes the stored preoperative fluid figures kept for other
		        	                // screens.
		        	                globalVars.getPrefsEditor().putFloat("pref_perLoss",0); 
		        	                globalVars.getPrefsEditor().putFloat("pref_orDuration",0);  
		        	                globalVars.getPrefsEditor().putFloat("pref_bloodLoss",0);  
		        	                globalVars.getPrefsEditor().putFloat("pref_urineOutput",0);  
		        	                globalVars.getPrefsEditor().putFloat("pref_otherLosses",0); 
		        	               
		        	                //Burns variables
		        	    		    globalVars.getPrefsEditor().putFloat("pref_percentBurn", 0.0F);
		        	    		    // Zeroes the stored burn inputs for the burns calculation.
		        	    		    globalVars.getPrefsEditor().putFloat("pref_hoursSinceBurn", 0.0F);
		       					    globalVars.getPrefsEditor().putInt("pref_fludAdminstered", 0);		        	                
		        	                
		        	                // clear Glasgow values
		        	                globalVars.getPrefsEditor().putInt("gcsVERBALResponse", 0);
		        					// Each stored score component is reset to 0; the marked-times
		        					// string for that score is cleared and committed just after.
		        					globalVars.getPrefsEditor().putInt("gcsMotorResponse", 0);
		        					globalVars.getPrefsEditor().putInt("gcsEyeResponse", 0);

		        					//Values for marked times
		        					globalVars.getPrefsEditor().putString("app_data_marked_times","").commit();
		        					
		        	                // clear FLACC values
		        					globalVars.getPrefsEditor().putInt("flaccConsolability", 0);
		        					// Resets the stored FLACC components; the commit two lines
		        					// below also writes these.
		        					globalVars.getPrefsEditor().putInt("flaccCry", 0);
		        					globalVars.getPrefsEditor().putInt("flaccActivity", 0);
		        					globalVars.getPrefsEditor().putInt("flaccLegs", 0);
		        					globalVars.getPrefsEditor().putInt("flaccFace", 0);
		        					
		        					//Values for marked times
		        					globalVars.getPrefsEditor().putString("app_data_marked_times_flacc","").commit();
		        					
		        	                
		        	                // clear APGAR values
		        	                globalVars.getPrefsEditor().putInt("apgarReflexGrimace", 0);
		        					// Resets the stored APGAR components before the final commits.
		        					globalVars.getPrefsEditor().putInt("apgarRespiratoryEffort", 0);
		        					globalVars.getPrefsEditor().putInt("apgarActivity", 0);
		        					globalVars.getPrefsEditor().putInt("apgarPulsRate", 0);
		        					globalVars.getPrefsEditor().putInt("apgarComplexion", 0);
		        					
		        					//Values for marked times
		        					globalVars.getPrefsEditor().putString("app_data_marked_times_apgar","").commit();
		        					
		        					// A final commit, so nothing put after the last commit above
		        					// stays unwritten.
		        					globalVars.getPrefsEditor().commit();
		        	                
		        	                //Refresh the values in the global store
		        	                globalVars.getPatient().reset();
		        	                
		        	                // onResume() also calls refreshDisplay, so the NA values set above
		        	                // are replaced by figures for the defaults.
		        	                onResume();
	        	            	   
	        	              
	        	            }

	        	        });

        		// Nothing changes until the user answers the dialog.
        		dialog.show();
        	   
        }
    };
    
    
    private View.OnClickListener emergencyListener =
            new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	
    		// Opens EmergencyFragment as a dialog through this fragment's fragment manager.
    		new EmergencyFragment().show(getFragmentManager(), "Balle");
        }
    };
    
    /**
     * Sets the age spinner to the stored pref_ageType (default 0); if the position changes,
     * ageTypeListener applies it to the patient.
     */
    private void restoreAgeType(){
    	
    	spinner = (Spinner) rootView.findViewById(R.id.ageTypeSpinner);
		
		spinner.setSelection(globalVars.getPrefs().getInt("pref_ageType", 0));
    	
    }
    
 /**
  * Applies a field's text by code: 1 age, 2 weight, 3 height, 4 hb, 5 minimum hb, 6 age type, 7
  * sex. It updates the patient and/or a preference, and every code, including an unknown one, ends
  * with refreshDisplay.
  */
 private void applyInput(String s, int fieldCode) {
	 
	 Double dval_weight = 0.0;
	 Double dval_height = 0.0;
	 int ival;
		
		switch (fieldCode) {
			case 1: //ageField
		    	// A value outside the int range, such as 9999999999, fails parseInt; ival then
		    	// becomes 55 and a toast reports the error.
		    	try {
		    		ival = Integer.parseInt(s);
					} catch (NumberFormatException nfe) {
						ival = 55;
						globalVars.getPatient().setAge(0);
						Toast.makeText(getActivity(), resources.getString(R.string.age_error), Toast.LENGTH_SHORT).show();
					}
		    	
		    	// Overwrites the setAge(0) from the catch block, so after a failed parse the
		    	// patient's age ends up as 55, not 0.
		    	globalVars.getPatient().setAge(ival);
		    	globalVars.getPrefsEditor().putInt("pref_age",ival).commit();
		    	break;
		    	
			case 2: //weightField
		    	
				try { 
					// The validator may rewrite the text. setText fires weightWatcher again,
					// so applyInput runs a second time with the rewritten value, and the cursor is
					// moved to the end.
					String val=validator.parseValue(s, true);
					if(validator.isChanged()){
						weightField.setText(val);
						weightField.setSelection(val.length());
					}
					
					// If the parser's result is not a number, the exception is swallowed and the
					// weight stays 0.0.
					dval_weight = Double.parseDouble(val);
				} 
				catch(NumberFormatException nfe){} 
		    	
		    	// The stored preference is read back from the patient, so it holds whatever
		    	// setWeightInput kept, not the raw parsed text.
		    	globalVars.getPatient().setWeightInput(dval_weight);
		    	globalVars.getPrefsEditor().putFloat("pref_weight",globalVars.getPatient().getWeightInput().floatValue()).commit();
		    	
		    	break;
			case 3: //heightField

				try { 
					String val=validator.parseValue(s, true);
					if(validator.isChanged()){
						heightField.setText(val);
						heightField.setSelection(val.length());
					}
					// Unlike weight, an empty parser result is skipped without trying to parse, so
					// the height stays 0.0.
					if(!validator.isEmpty())
						dval_height = Double.parseDouble(val);
				}
				catch(NumberFormatException nfe){} 
		    	globalVars.getPatient().setHeight(dval_height);
		    	// The stored height comes from the local parsed value, not from the patient
		    	// object.
		    	globalVars.getPrefsEditor().putFloat("pref_height",dval_height.floatValue()).commit();
		    	
		    	break;
		    	
			case 4: //HB
				
				// Float.valueOf is not wrapped in a try here, so text that is not a number throws
				// out of applyInput.
				globalVars.getPrefsEditor().putFloat("pref_hb", Float.valueOf(s)).commit();
				
				break;
		
			case 5: //minHB
					
				globalVars.getPrefsEditor().putFloat("pref_minHb", Float.valueOf(s)).commit();
				break;
			case 6: //Age type
				
		    	// Code 6 maps true to age type 1 and false to age type 0; it writes only the
		    	// preference and does not change the patient's age unit.
		    	if(Boolean.parseBoolean(s)){
		    		globalVars.getPrefsEditor().putInt("pref_ageType",1).commit();
		    	} else {
		    		globalVars.getPrefsEditor().putInt("pref_ageType",0).commit();
		    	}
		    	
		    	break;
			case 7: //Sex
		    	
		    	if( Boolean.parseBoolean(s) ){
		    		globalVars.getPatient().setMale(true);
		    	} else {
		    		globalVars.getPatient().setMale(false);
		    	}
		    	
		    	// The preference is taken from the patient after setMale, so the two cannot
		    	// differ.
		    	globalVars.getPrefsEditor().putBoolean("pref_sex", globalVars.getPatient().isMale() ).commit();
		    	
		    	break;
		    	
		    default:
		    	break;
		}
		
		// Runs for every field code, so derived values always follow the latest input.
		refreshDisplay();
	}
 
 /**
  * Recomputes every derived value from the patient. Weight above 0, height above 0 and age of at
  * least 18 years select the adult rows; any other case selects the child rows. BSA is then shown
  * for both, and GlobalVars is updated.
  */
 private void refreshDisplay()
 {
	 	 // m² is the BSA unit unless the BSA setting is "0", which switches to cm² below.
	 	 String unit = resources.getString(R.string.m2);
		
	      // Height unit 0 hides the converted row; any other unit shows the height converted to
	      // cm.
	      if(globalVars.getPatient().getHeightUnitIndex() == 0) {
	          heightLayout.setVisibility(View.GONE);
		  } else {
		        heightLayout.setVisibility(View.VISIBLE);
				valueView = (TextView) rootView.findViewById(R.id.heightCmTxt);
				valueView.setText(globalVars.getNumberFormat().format(globalVars.getPatient().getHeightCm())+" "+resources.getString(R.string.cm));
		  }
	      
	      
		 // All three conditions must hold for the adult rows; a missing weight or height, or an
		 // age under 18 years, falls through to the child rows.
		 if(globalVars.getPatient().getWeightInput() > 0.0 && globalVars.getPatient().getHeight() > 0.0 && globalVars.getPatient().getAgeYears()>=18) {
            estWeightLayout.setVisibility(View.GONE);
            adultWeightLayout.setVisibility(View.VISIBLE);

				 // Gives the difference from ideal weight as a percent of it: 80 kg against an
				 // ideal 64 kg gives 16 / 64 * 100 = 25, shown as " (+25%)".
				 double weightRel=globalVars.getPatient().getWeightKg()-globalVars.getPatient().getIdealWeight();
				 weightRel=weightRel/globalVars.getPatient().getIdealWeight()*100.0;
				 // Only positive values get a "+"; a negative value shows its own minus sign, and
				 // 0 has no sign, for example " (0%)".
				 String weightRelText=(weightRel> 0 ? " (+" : " (")+globalVars.getNumberFormat().format(weightRel)+"%)";

				 valueView = (TextView) rootView.findViewById(R.id.tbw);
				 valueView.setText(globalVars.getNumberFormat().format(globalVars.getPatient().getWeightKg())+" "+resources.getString(R.string.kg)+weightRelText);

				 valueView = (TextView) rootView.findViewById(R.id.calculatedweight);
				 // The estimated weight applies only to children, so adults see NA.
				 valueView.setText(getString(R.string.na));

	       	    valueView = (TextView) rootView.findViewById(R.id.ibw);
	       	    // Each adult value below is shown only when it is above 0; otherwise NA is shown.
	       	    if(globalVars.getPatient().getIdealWeight() > 0.0){
	       	    	valueView.setText(globalVars.getNumberFormat().format(globalVars.getPatient().getIdealWeight())+" "+resources.getString(R.string.kg));
	       	    } else {
					valueView.setText(R.string.na);
				}

			 	valueView = (TextView) rootView.findViewById(R.id.abw);
			 	if(globalVars.getPatient().getAdjustedWeight() > 0.0){
					 valueView.setText(globalVars.getNumberFormat().format(globalVars.getPatient().getAdjustedWeight())+" "+resources.getString(R.string.kg));
				} else {
					valueView.setText(R.string.na);
				}

	       	    valueView = (TextView) rootView.findViewById(R.id.bmi);
	       	    if(globalVars.getPatient().getBmi() > 0.0){
					 valueView.setText(globalVars.getNumberFormat().format(globalVars.getPatient().getBmi())+"");
				 } else {
	       	    	valueView.setText(R.string.na);
				}
	       	    
	       		valueView = (TextView) rootView.findViewById(R.id.lbw);
	       		if(globalVars.getPatient().getLeanBodyWeight() > 0.0){
					valueView.setText(globalVars.getNumberFormat().format(globalVars.getPatient().getLeanBodyWeight())+" "+resources.getString(R.string.kg));
		       	} else {
					valueView.setText(R.string.na);
				}
		 } else {
	            // Child or incomplete input: the adult rows are hidden and only the total weight
	            // and the estimated weight can show numbers.
	            estWeightLayout.setVisibility(View.VISIBLE);
	            adultWeightLayout.setVisibility(View.GONE);

	            valueView = (TextView) rootView.findViewById(R.id.tbw);
			 	valueView.setText(globalVars.getNumberFormat().format(globalVars.getPatient().getWeightKg())+" "+resources.getString(R.string.kg));

 	 	 		valueView = (TextView) rootView.findViewById(R.id.calculatedweight);
       	    
		       	// The estimated weight needs an age under 18 years and an age unit below 3, the
		       	// unit that disables the age field.
		       	if( globalVars.getPatient().getAgeYears() < 18 && globalVars.getPatient().getAgeUnit() < 3 ) {
					valueView.setText(globalVars.getNumberFormat().format(globalVars.getPatient().getEstimatedWeight())+" "+resources.getString(R.string.kg));
				} else {
					valueView.setText(getString(R.string.na));
				}

	       	    valueView = (TextView) rootView.findViewById(R.id.ibw);
	       	    valueView.setText(R.string.na);       		
	       		valueView = (TextView) rootView.findViewById(R.id.lbw);
	       		valueView.setText(R.string.na);
	       		valueView = (TextView) rootView.findViewById(R.id.abw);
	       		valueView.setText(R.string.na);
	       	    valueView = (TextView) rootView.findViewById(R.id.bmi);
	       	    valueView.setText(R.string.na);
		 }

		 // With the BSA setting at "0" (also the default when it is unset), BSA is multiplied by
		 // 10000 and shown in cm², so 1.7 becomes 17000; otherwise the m² unit from the start is
		 // used.
		 valueView = (TextView) rootView.findViewById(R.id.bsa);
		 double val=globalVars.getPatient().getBsa();
		 if(globalVars.getDefaultPrefs().getString("settings_bsa_spinner","0").compareTo("0")==0) {
			 val*=10000.0;
			 unit=" "+resources.getString(R.string.cm2);
			 valueView.setText(globalVars.getNumberFormat().format(val) + unit);
		 }
		 // The check comes after any scaling; a BSA of 0 or less shows NA whichever unit was
		 // chosen.
		 if(val>0.0){
			 valueView.setText(globalVars.getNumberFormat().format(val) + unit);

		 } else {
			 valueView.setText(R.string.na);
		 }
		 
		 // These GlobalVars updates run at the end of every refresh, so they follow each input
		 // change made on this screen.
		 globalVars.updateOrWeight();
		 globalVars.updateAirwayWeight();
		 
	 }

    /**
     * Adds the hint prefix string in front of the text before showing the toast.
     */
    private void showHint(String hint) {
    	Toast.makeText(getActivity(), resources.getString(R.string.hint) + hint , Toast.LENGTH_SHORT).show();
    }
	
	 /**
	  * Refills the fields from the patient. Each setText fires its watcher, so every value goes
	  * through applyInput again, then refreshDisplay runs and the age spinner is restored.
	  */
	 @Override
    public void onResume() {
	
		super.onResume();	
		
		//Set the active tab to 0 
	    prefsEditor.putInt("pref_activeTab", 0).commit();
	       
	    //Create the selected view in context
	    ageField = (EditText) rootView.findViewById(R.id.age);
	       
	    //Apply the default values for selected patient
	    ageField.setText(String.valueOf(globalVars.getPatient().getAgeValue()));
	       
	    // The weight is formatted with the shared number format, so weightWatcher and the parser
	    // then read back this formatted text, not the raw double.
	    weightField.setText(globalVars.getNumberFormat().format(globalVars.getPatient().getWeightInput()));
	    
	    // The height is written as the plain double text, for example "165.0", which heightWatcher
	    // parses again.
	    heightField.setText(String.valueOf(globalVars.getPatient().getHeight()));

	    
		//Set the values for sex
		sexToggle=(ToggleButton) rootView.findViewById(R.id.togglesex);
		
		if(globalVars.getPatient().isMale()){
			
			sexToggle.setChecked(true);
			 
		} else {
			
			sexToggle.setChecked(false);
			
		}
		
		    
	    refreshDisplay();
	        
	    // Runs last, so the age spinner matches pref_ageType after the field updates above, as it
	    // must after a new-patient reset.
	    restoreAgeType();
	        
	}
	    
    /**
     * Does nothing beyond the default stop; no input is saved here, since each change is committed
     * as soon as it is applied.
     */
    @Override
    public void onStop(){    
	
		super.onStop();
	        
	}

 
}
