/*
 * Shows airway and circulation values for the current patient, all computed from a weight the user
 * picks in a spinner. onCreate fetches the application-wide GlobalVars and resources, and
 * onCreateView inflates the layout. onActivityCreated wires the two hint buttons, the
 * tap-to-explain labels and the spinner listener. onResume reloads the patient and number format,
 * installs the adult or children's weight list, restores the stored choice and refreshes
 * everything through updateAirwayInfo. patient and numberFormat are assigned only in onResume, so
 * updateAirwayInfo and the spinner listener rely on onResume having run first.
 */
package com.obvozo.aneiv.ng.lite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;

/**
 * Fragment for the airway tab
 * 
 * Allows the weightSpinner to select types of weights to be used
 */
public class AirwayFragment
  extends android.support.v4.app.Fragment
  implements HiddenDrugsDialog.ConfirmListener
{
  /**
   * Inflated in onCreateView; every view lookup below goes through it, so it must be set before
   * onActivityCreated and onResume.
   */
  private View rootView; 
  private GlobalVars globals; 
  private android.widget.Spinner weightSpinner;
  private ArrayAdapter<String> weightAdapter;
  private NumberFormat numberFormat;
  /**
   * Last weight chosen in the spinner. If pos matches no case, the previous value is kept and
   * passed on with an empty weightRef.
   */
  private Double weight = 0.0;
  private Resources resources;
  /**
   * Scratch reference, reassigned for each view that is filled or wired, so it holds no lasting
   * state.
   */
  private TextView valueView;
  private Patient patient;
  private TableRow hintRow;
/*
 * Utility function to show toasts
 */
  private void showToast(String toast)
  {
    // getActivity() is only non-null while the fragment is attached, so this must be called from
    // UI callbacks of an attached fragment.
    Toast.makeText(getActivity(), toast, Toast.LENGTH_SHORT).show();
  }
/*
 * Return the root view 
 */
	@Override
  	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.airway, container, false);
		return rootView;
	}
/*
 * Updating all the values 
 */
	public void updateAirwayInfo()
	{
		final String _CM = resources.getString(R.string.cm);
		final String _ML = resources.getString(R.string.ml);
		final String _LITRE = resources.getString(R.string.litre);
		// These run before computeAirwayValues, and every field below reads the computed results.
		globals.updateAirwayWeight();
		globals.updateOrWeight();
		patient.computeAirwayValues(numberFormat);
		// dead space
		valueView = (TextView) rootView.findViewById(R.id.deadspace);
		// The shared NumberFormat is passed so the dead space follows the app's digit setting.
		valueView.setText(patient.getDeadSpace(numberFormat));
		// blade
		valueView = (TextView) rootView.findViewById(R.id.blade);
		valueView.setText(patient.getBladeSize());
		// orotracheal
		valueView = (TextView) rootView.findViewById(R.id.orotrach);
		// getOralTube must return at least two elements, shown as two sizes followed by the cm
		// unit.
		valueView.setText("ID " + patient.getOralTube()[0] + ", " + patient.getOralTube()[1]  + " " + _CM);
		// The nasal tube follows the same two-element rule as the oral tube above.
		valueView = (TextView) rootView.findViewById(R.id.nasotrach);
		valueView.setText("ID " + patient.getNasalTube()[0] + ", " + patient.getNasalTube()[1]  + " " + _CM);
		valueView = (TextView) rootView.findViewById(R.id.dltube);
		valueView.setText(patient.getDoubleLumenTube());
		// LMA
		valueView = (TextView) rootView.findViewById(R.id.lma);
		// getLmaSize must return at least two elements: the first is the value, the second the
		// maximum in ml.
		valueView.setText(patient.getLmaSize()[0] + " (max " + patient.getLmaSize()[1] + " " + _ML + ")");
		// hz
		valueView = (TextView) rootView.findViewById(R.id.hz);
		// The remaining rows take preformatted strings from the patient as they are.
		valueView.setText(patient.getRespiratoryRange());
		valueView = (TextView) rootView.findViewById(R.id.td);
		valueView.setText(patient.getTidalVolume());
		valueView = (TextView) rootView.findViewById(R.id.mv);
		valueView.setText(patient.getMinuteVolume());
		// blutdruck
		valueView = (TextView) rootView.findViewById(R.id.bloodpressure);
		valueView.setText(patient.getBloodPressureRange());
		// herz
		valueView = (TextView) rootView.findViewById(R.id.heartsbeats);
		valueView.setText(patient.getHeartRateRange());
		// Negative ages are excluded. The hint rows are shown for children and hidden otherwise.
		if((patient.getAgeYears() >= 0) && (patient.getAgeYears() < patient.getAdultAgeThreshold()))
		{
			// hintRow is reused for both rows; only their visibility and the quick hint text
			// change.
			hintRow = (TableRow)rootView.findViewById(R.id.airwayBloodPressureHintsExplainedContainer); 
			hintRow.setVisibility(View.VISIBLE);
			hintRow = (TableRow)rootView.findViewById(R.id.airwayBloodPressureHintMinSysQuickContainer); 
			hintRow.setVisibility(View.VISIBLE);
			valueView = (TextView) rootView.findViewById(R.id.airwayBloodPressureHintMinSysQuick);
			valueView.setText(patient.getBpHint());
		}
		else
		{
			// Hidden with GONE, so the rows take no space for adults.
			rootView.findViewById(R.id.airwayBloodPressureHintsExplainedContainer).setVisibility(View.GONE);
			rootView.findViewById(R.id.airwayBloodPressureHintMinSysQuickContainer).setVisibility(View.GONE);
		}
	}
	/*
	 * Set the globals and the resources
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    // The cast only works when the application class is GlobalVars.
	    globals = (GlobalVars) getActivity().getApplication();
	    resources = getResources();
	}

	@Override
	public void onResult(boolean confirmed)
	{
	}

	/**
	 * The two hint buttons
	 */
	private View.OnClickListener airwayHintClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
		    // "NA" is what the dialog shows if the clicked view is neither hint button.
		    String title = "NA";
		    String message = "NA";
		    Resources r = getResources();
			
		    // Both hint buttons share this listener and branch on the view id.
		    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			if (view.getId() == R.id.pediatricairwayhints)
			{
				// This uses a fixed cutoff of 16 years, not getAdultAgeThreshold() as
				// updateAirwayInfo does, so which text appears and whether the hint rows show are
				// decided separately.
				if(patient.getAgeYears() < 16)
				{
					title = r.getString(R.string.airwayhints_title_pediatrics);
					message = r.getString(R.string.airwayhints_text_pediatrics);
				}
				else
				{
					title = r.getString(R.string.airwayhints_title_adults);
	        		message = r.getString(R.string.airwayhints_text_adults);
				}

			}
			else if(view.getId() == R.id.airwaychecklist)
			{
				title = r.getString(R.string.checkliststr);
        		message = r.getString(R.string.checklist);
			}

	        builder.setTitle(title);
	        builder.setMessage(message);
			builder.setNeutralButton(r.getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					// The single OK button only closes the dialog.
					dialogInterface.cancel();
				}
			});
			builder.show(); 
		}
	};
	/*
	 * Set up the click listeners and the weight spinner
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Both buttons get the same listener, which branches on the view id.
		Button hintChecklist = (Button) rootView.findViewById(R.id.airwaychecklist);
		Button hintPediatrics= (Button) rootView.findViewById(R.id.pediatricairwayhints);
		hintChecklist.setOnClickListener(airwayHintClickListener);
		hintPediatrics.setOnClickListener(airwayHintClickListener);
	    // Each label below shows a short toast explaining its row when tapped; all follow the same
	    // pattern.
	    valueView = (TextView) rootView.findViewById(R.id.bladetext);
	    valueView.setOnClickListener(new View.OnClickListener()
	    {
	    	@Override
	    	public void onClick (View view)
	    	{
	    		showToast(resources.getString(R.string.bladetext));
	    	}
	    });
	    valueView = (TextView) rootView.findViewById(R.id.orotrachtext);
	    valueView.setOnClickListener(new View.OnClickListener()
	    {
	    	@Override
	    	public void onClick (View view)
	    	{
	    		showToast(resources.getString(R.string.orotrachealtext));
	    	}
	    });
	    valueView = (TextView) rootView.findViewById(R.id.nasotrachtext);
	    valueView.setOnClickListener(new View.OnClickListener()
	    {
	    	@Override
	    	public void onClick (View view)
	    	{
	    		showToast(resources.getString(R.string.nasotrachealtext));
	    	}
	    });
	    valueView = (TextView) rootView.findViewById(R.id.dltubetext);
	    valueView.setOnClickListener(new View.OnClickListener()
	    {
	    	@Override
	    	public void onClick (View view)
	    	{
	    		showToast(resources.getString(R.string.dltubetext));
	    	}
	    });
	    valueView = (TextView) rootView.findViewById(R.id.lmatext);
	    valueView.setOnClickListener(new View.OnClickListener()
	    {
	    	@Override
	    	public void onClick (View view)
	    	{
	    		showToast(resources.getString(R.string.lmatext));
	    	}
	    });
	    valueView = (TextView) rootView.findViewById(R.id.tdtext);
	    valueView.setOnClickListener(new View.OnClickListener()
	    {
	    	@Override
	    	public void onClick (View view)
	    	{
	    		showToast(resources.getString(R.string.tdtext));
	    	}
	    });
	    valueView = (TextView) rootView.findViewById(R.id.mvtext);
	    valueView.setOnClickListener(new View.OnClickListener()
	    {
	    	@Override
	    	public void onClick (View view)
	    	{
	    		showToast(resources.getString(R.string.mvtext));
	    	}
	    });
	    // Only the listener is attached here. The adapter and the initial selection are set in
	    // onResume().
	    weightSpinner = (android.widget.Spinner) rootView.findViewById(R.id.weightspinner);
	    weightSpinner.setOnItemSelectedListener(weightSelectedListener);
	}
	/**
	* Change weight selection 
	*/
	private android.widget.AdapterView.OnItemSelectedListener weightSelectedListener = new android.widget.AdapterView.OnItemSelectedListener()
	{
		public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id)
		{
			// Names the chosen weight type and is stored on the patient together with the number.
			String weightRef = "";
			// Age below 11 matches the children's list that onResume() installs for age 10 and under. The
			// two tests must agree, or pos would map to entries of the other list.
			if (globals.getPatient().getAgeYears() < 11)
			{
				// The children's list has two entries: pos 0 is total body weight and pos 1 the
				// estimated weight.
				switch(pos)
				{
					case 0: 
						weight = patient.getWeightKg(); 
						weightRef = resources.getString(R.string.tbw); 
						// The stored index is read back in onResume() to restore the children's
						// selection; the key must match there.
						globals.getPrefsEditor().putInt("pref_airway_preferedChildrensetPatietndataWeight", 0).commit(); 
					break; // TBW
					case 1: 
						weight = patient.getEstimatedWeight();
						weightRef = resources.getString(R.string.estweight); 
						globals.getPrefsEditor().putInt("pref_airway_preferedChildrensetPatietndataWeight", 1).commit(); 
					break; // EG
				}
			}
			else
			{
				// The adult list has four entries, in this order: total, ideal, adjusted and lean
				// body weight.
				switch(pos)
				{
					case 0: 
					{
						weight = patient.getWeightKg();
						weightRef = resources.getString(R.string.tbw);
						// The stored index is read back in onResume() to restore the adult selection; the
						// key must match there.
						globals.getPrefsEditor().putInt("pref_airway_preferedAdultWeight", 0).commit();
						break; // TBW
					}
					case 1:
					{
						weight = patient.getIdealWeight();
						weightRef = resources.getString(R.string.ibw);
						globals.getPrefsEditor().putInt("pref_airway_preferedAdultWeight", 1).commit();
						break; // IBW
					}
					case 2: 
					{
						weight = patient.getAdjustedWeight();
						weightRef = resources.getString(R.string.adw);
						globals.getPrefsEditor().putInt("pref_airway_preferedAdultWeight", 2).commit();
						break;// ADW
					}
					case 3:
					{
						weight = patient.getLeanBodyWeight();
						weightRef = resources.getString(R.string.lbw);
						globals.getPrefsEditor().putInt("pref_airway_preferedAdultWeight", 3).commit();
						break; // LBW
					}
				}
			}
			// The weight is stored on the patient before updateAirwayInfo recomputes, so the new
			// values use it. For example, adult pos 1 stores getIdealWeight() with the ibw label,
			// and the line below shows that number formatted, followed by the kg string.
			patient.setAirwayWeight(weight, weightRef);
			((TextView) rootView.findViewById(R.id.weighttocalc)).setText(globals.getNumberFormat().format(weight) + " " + resources.getString(R.string.kg));
			updateAirwayInfo(); 
		}

		public void onNothingSelected(android.widget.AdapterView<?> parent)
		{}
	};
	/**
	 * Refresh the patient data, the weight spinner and all values
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		patient = globals.getPatient();
		numberFormat = globals.getNumberFormat();
		// Stores this fragment's tab index (4) as the active tab; commit() writes synchronously.
		globals.getPrefsEditor().putInt("pref_activeTab", 4).commit();
		((TextView) rootView.findViewById(R.id.patientData)).setText(globals.describeAgeSex(resources));
	    // Only whole ages 11 and up get the adult list, matching the listener's test for ages
	    // below 11.
	    if(globals.getPatient().getAgeYears() > 10)
	    {
	    	weightAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, resources.getStringArray(R.array.weighttypes_adult));
	    }
	    else
	    {
	    	weightAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, resources.getStringArray(R.array.weighttypes_children));
	    }
	    weightSpinner.setAdapter(weightAdapter);
		if(globals.getPatient().getAgeYears() > 10)
		{
			// The stored index defaults to 0, total body weight, when no choice has been saved
			// yet.
			weightSpinner.setSelection(globals.getPrefs().getInt("pref_airway_preferedAdultWeight", 0));
		}
		else
		{
			// Age group index 3 locks the spinner on entry 0, so no stored children's choice
			// applies.
			if(patient.getAgeGroupIndex() == 3)
			{
				weightSpinner.setEnabled(false);
				weightSpinner.setSelection(0);
			}
			else
			{
				weightSpinner.setEnabled(true);
				weightSpinner.setSelection(globals.getPrefs().getInt("pref_airway_preferedChildrensetPatietndataWeight", 0));
			}
		}
		weightAdapter.notifyDataSetChanged();
		// Refreshes at once with the airway weight the patient already holds, without waiting for
		// the spinner listener.
		updateAirwayInfo();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
