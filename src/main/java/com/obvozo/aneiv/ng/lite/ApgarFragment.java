/*
 * Scores the five APGAR criteria from spinner positions, colours the result, and keeps a list of
 * time-stamped scores. onCreate obtains the application's GlobalVars and onCreateView inflates the
 * layout. onActivityCreated wires the spinners and buttons and must run before onResume, which
 * rebuilds the marked-time list from preferences and then recomputes the score. Each spinner
 * change stores its position in preferences and calls updateScore. The markedTimes map is shared
 * by the mark button, the delete buttons and onPause, which writes it back in the same '#'-joined
 * format that loadMarkedTimes parses.
 */
package com.obvozo.aneiv.ng.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ApgarFragment extends DialogFragment {
	private View rootView;
	private GlobalVars globals;
	private Context context;
	private Resources resources;
	private SharedPreferences prefs;
	/**
	 * Application-context inflater for marker rows, assigned in onActivityCreated; the
	 * onCreateView parameter of the same name shadows it there.
	 */
	LayoutInflater inflater;
	private TextView resultText;
	private LinearLayout markedTimesContainer;
	private Button markTimeButton;
	private LinearLayout resultBackground;
	private Spinner complexionSpinner;
	private Spinner pulseRateSpinner;
	private Spinner reflexGrimaceSpinner;
	private Spinner activitySpinner;
	private Spinner respiratoryEffortSpinner;
	/**
	 * Reused for each spinner in turn, so after setup it refers only to the last adapter created.
	 */
	private ArrayAdapter adapter;
	/**
	 * Each criterion scores 0 to 2; the initial 2 stays until updateScore maps a spinner position.
	 */
	private int complexionScore = 2;
	private int pulseRateScore = 2;
	private int reflexGrimaceScore = 2;
	private int activityScore = 2;
	private int respiratoryEffortScore = 2;

	
	/**
	 * Sum of the five criterion scores, from 0 to 10.
	 */
	private int totalScore;
	
    /**
     * Last key handed out; key plus 10000 becomes the view id of a marker row and its delete
     * button, so a delete can get the key back by subtracting 10000.
     */
    private int markCount = 0;
    /**
     * Maps a key to a record "timestamp|c;p;r;a;e"; only records still here at onPause are saved.
     */
    private HashMap<Integer, String> markedTimes = new HashMap<Integer, String>();
    
    /**
     * Rebuilds the map and the marker rows from the stored string, renumbering keys from 1; needs
     * inflater, resources and markedTimesContainer already set.
     */
    private void loadMarkedTimes() {
    	String tmpBuffer = globals.getPrefs().getString("app_data_marked_times_apgar","");
    	String[] times = tmpBuffer.split("#");
    	// onPause writes records in HashMap order, so sorting the record strings, each beginning
    	// with its timestamp, gives a stable display order.
    	Arrays.sort(times);
    	markedTimes.clear();
    	markedTimesContainer.removeAllViews();
    	markCount = 0;
    	// An empty stored string splits into one empty piece, so this guard skips parsing it.
    	if (tmpBuffer.length() > 1) {
    		for (String tempString : times) {
    			markedTimes.put(++markCount, tempString);
    			String[] tempChunks = tempString.split("\\|");
    			String[] scChunks = tempChunks[1].split(";");
    			
    			String tempTime = tempChunks[0];
    			// Example: a record ending in "|2;1;2;0;1" shows a score of 6.
    			int tempAPGAR = Integer.valueOf(scChunks[0]) + Integer.valueOf(scChunks[1]) + Integer.valueOf(scChunks[2]) + Integer.valueOf(scChunks[3]) + Integer.valueOf(scChunks[4]);

    			RelativeLayout newMarker = (RelativeLayout) inflater.inflate(R.layout.gcs_marked_time, null);
    			newMarker.setId(markCount + 10000);
    			Button delButton = (Button) newMarker.findViewById(R.id.RLtimeButton);
    			delButton.setId(markCount + 10000);
    			delButton.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					// Hides the row and drops its key so onPause no longer saves it; the row
    					// stays in the container until the next load.
    					RelativeLayout markedTime = (RelativeLayout)rootView.findViewById(v.getId());
    					markedTime.setVisibility(View.GONE);
    					markedTimes.remove(v.getId() - 10000);
    				}
    			});
    			TextView tempNewTime = (TextView)newMarker.findViewById(R.id.RLmarkedTime);
    			
    			tempNewTime.setText(globals.formatTime(7, Long.valueOf(tempTime)) + " " + resources.getString(R.string.apgar_title) + " = " + tempAPGAR);
    			markedTimesContainer.addView(newMarker);
    		}
    	}
    } 

	/**
	 * Spinner position 0 scores 2, 1 scores 1 and 2 scores 0; any other position keeps the
	 * previous score. Example: positions 0,1,2,0,0 give 2+1+0+2+2 = 7.
	 */
	private void updateScore() {
		switch(complexionSpinner.getSelectedItemPosition()) {
			case 0:
				complexionScore = 2;
				break;
				
			case 1:
				complexionScore = 1;
				break;

			case 2:
				complexionScore = 0;
				break;
		}
		
		switch(pulseRateSpinner.getSelectedItemPosition()) {
			case 0:
				pulseRateScore = 2;
				break;
				
			case 1:
				pulseRateScore = 1;
				break;

			case 2:
				pulseRateScore = 0;
				break;
		}

		switch(reflexGrimaceSpinner.getSelectedItemPosition()) {
			case 0:
				reflexGrimaceScore = 2;
				break;
				
			case 1:
				reflexGrimaceScore = 1;
				break;

			case 2:
				reflexGrimaceScore = 0;
				break;
		}

		switch(activitySpinner.getSelectedItemPosition()) {
			case 0:
				activityScore = 2;
				break;
				
			case 1:
				activityScore = 1;
				break;

			case 2:
				activityScore = 0;
				break;
		}
		
		switch(respiratoryEffortSpinner.getSelectedItemPosition()) {
			case 0:
				respiratoryEffortScore = 2;
				break;
				
			case 1:
				respiratoryEffortScore = 1;
				break;

			case 2:
				respiratoryEffortScore = 0;
				break;
		}

		totalScore = complexionScore + pulseRateScore + reflexGrimaceScore + activityScore + respiratoryEffortScore;
		
	    // Bands: 0 to 3 red, 4 to 6 yellow, 7 to 10 green, so the total of 7 above shows green.
	    if (totalScore <= 3) {
		    resultBackground.setBackgroundColor(Color.RED);
		    String opinionString = resources.getString(R.string.gcs_severe);
	    } else if (totalScore <=6) {
		    resultBackground.setBackgroundColor(Color.YELLOW);
		    String opinionString = resources.getString(R.string.gcs_moderate);            	        	
	    } else {
		    resultBackground.setBackgroundColor(Color.GREEN);
		    String opinionString = resources.getString(R.string.gcs_normal);
	    }
    	resultText.setText(resources.getString(R.string.apgar_title) + " = " + totalScore);		
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // The inflated view is kept in a field and reused when the view is created again.
        if (rootView == null) {
        	rootView = inflater.inflate(R.layout.apgar, container, false);
        }
		getDialog().setTitle(getResources().getString(R.string.apgar_title));
    	// updateScore and loadMarkedTimes read this field, so it must be set before onResume.
    	resources = getResources();
        return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, android.R.style.Theme_Light);
		// Requires the application object to be a GlobalVars.
		globals = (GlobalVars) getActivity().getApplication();
		prefs = globals.getDefaultPrefs();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    	context = getActivity();
    	inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		resultText = (TextView) rootView.findViewById(R.id.result_text);
        resultBackground = (LinearLayout) rootView.findViewById(R.id.result_background); 
		
        // remember complexion
        complexionSpinner = (Spinner) rootView.findViewById(R.id.apgar_complexion);
        adapter = ArrayAdapter.createFromResource(context, R.array.apgar_complexion_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        complexionSpinner.setAdapter(adapter);
        complexionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	@Override
        	public void onItemSelected(AdapterView<?> arg0, View arg1, int item,long arg3)
        	{
        		// Stored under a key per criterion so the choice is restored when the dialog opens
        		// again.
        		globals.getPrefsEditor().putInt("apgarComplexion", item).commit();
        		updateScore();
        	}
        	@Override
        	public void onNothingSelected(AdapterView<?> arg0) {
        	}
        	});
        // Restores the saved position, defaulting to 0, the option worth 2 points.
        complexionSpinner.setSelection(globals.getPrefs().getInt("apgarComplexion", 0));       

        // remember pulse rate
        pulseRateSpinner = (Spinner) rootView.findViewById(R.id.apgar_puls_rate);
        adapter = ArrayAdapter.createFromResource(context, R.array.apgar_puls_rate_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        pulseRateSpinner.setAdapter(adapter);
        pulseRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	@Override
        	public void onItemSelected(AdapterView<?> arg0, View arg1, int item,long arg3)
        	{
        		globals.getPrefsEditor().putInt("apgarPulsRate", item).commit();
        		updateScore();
        	}
        	@Override
        	public void onNothingSelected(AdapterView<?> arg0) {
        	}
        	});
        pulseRateSpinner.setSelection(globals.getPrefs().getInt("apgarPulsRate", 0));      

        // remember reflex grimace
        reflexGrimaceSpinner = (Spinner) rootView.findViewById(R.id.apgar_reflex_grimace);
        adapter = ArrayAdapter.createFromResource(context, R.array.apgar_reflex_grimace_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reflexGrimaceSpinner.setAdapter(adapter);
        reflexGrimaceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	@Override
        	public void onItemSelected(AdapterView<?> arg0, View arg1, int item,long arg3)
        	{
        	    globals.getPrefsEditor().putInt("apgarReflexGrimace", item).commit();
        		updateScore();
        	}
        	@Override
        	public void onNothingSelected(AdapterView<?> arg0) {
        	}
        	});
        reflexGrimaceSpinner.setSelection(globals.getPrefs().getInt("apgarReflexGrimace", 0));
 
        // remember activity
        activitySpinner = (Spinner) rootView.findViewById(R.id.apgar_activity);
        adapter = ArrayAdapter.createFromResource(context, R.array.apgar_activity_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activitySpinner.setAdapter(adapter);
        activitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	@Override
        	public void onItemSelected(AdapterView<?> arg0, View arg1, int item,long arg3)
        	{
        	    globals.getPrefsEditor().putInt("apgarActivity", item).commit();
        		updateScore();
        	}
        	@Override
        	public void onNothingSelected(AdapterView<?> arg0) {
        	}
        	});
        activitySpinner.setSelection(globals.getPrefs().getInt("apgarActivity", 0));

        // remember respiratory effort
        respiratoryEffortSpinner = (Spinner) rootView.findViewById(R.id.apgar_respiratory_effort);
        adapter = ArrayAdapter.createFromResource(context, R.array.apgar_respiratory_effort_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        respiratoryEffortSpinner.setAdapter(adapter);
        respiratoryEffortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	@Override
        	public void onItemSelected(AdapterView<?> arg0, View arg1, int item,long arg3)
        	{
        	    globals.getPrefsEditor().putInt("apgarRespiratoryEffort", item).commit();
        		updateScore();
        	}
        	@Override
        	public void onNothingSelected(AdapterView<?> arg0) {
        	}
        	});
        respiratoryEffortSpinner.setSelection(globals.getPrefs().getInt("apgarRespiratoryEffort", 0));

        
		// container for the marked times
		markedTimesContainer = (LinearLayout) rootView.findViewById(R.id.marked_times);
		       
		// mark the current score with the current time
		markTimeButton = (Button) rootView.findViewById(R.id.apgar_mark_time);
		markTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This timestamp is parsed as a long for display and becomes the first field of
				// the stored record.
				String tempTime = globals.getCurrentTimestamp();
				RelativeLayout newMarker = (RelativeLayout) inflater.inflate(R.layout.gcs_marked_time, null);
				// Pre-increment continues numbering after the keys assigned by loadMarkedTimes.
				newMarker.setId(++markCount + 10000);
				Button delButton = (Button) newMarker.findViewById(R.id.RLtimeButton);
				delButton.setId(markCount + 10000);
				delButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RelativeLayout markedTime = (RelativeLayout)rootView.findViewById(v.getId());
						markedTime.setVisibility(View.GONE);
						
						markedTimes.remove(v.getId() - 10000);
					}
				});
				TextView tempNewTime = (TextView)newMarker.findViewById(R.id.RLmarkedTime);
				// The shown total is summed from the five current criterion scores.
				tempNewTime.setText(globals.formatTime(7, Long.parseLong(tempTime)) + " " + resources.getString(R.string.apgar_title) + " = " + (Integer.valueOf(complexionScore) + Integer.valueOf(pulseRateScore) + Integer.valueOf(reflexGrimaceScore) + Integer.valueOf(activityScore) + Integer.valueOf(respiratoryEffortScore)));
				markedTimesContainer.addView(newMarker);
				// Same record layout that loadMarkedTimes splits on '|' and ';'.
				markedTimes.put(markCount, tempTime + "|" + String.valueOf(complexionScore) + ";" + 
						String.valueOf(pulseRateScore) + ";" + String.valueOf(reflexGrimaceScore) + ";" + 
						String.valueOf(activityScore) + ";" + String.valueOf(respiratoryEffortScore));
			}
		});

	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		String tempBuffer = "";
		
		// Visits records in HashMap order; loadMarkedTimes sorts them again on reload.
		for (Map.Entry<Integer, String> markedTime : markedTimes.entrySet()) {
		    tempBuffer += markedTime.getValue() + '#';
		}
		String tempMarkedTimes;
		// Drops the trailing '#'. Example: records A and B give "A#B#", saved as "A#B"; no records
		// save "".
		if (tempBuffer.length() > 0) tempMarkedTimes = tempBuffer.substring(0, tempBuffer.length() - 1);
		else tempMarkedTimes ="";

		globals.getPrefsEditor().putString("app_data_marked_times_apgar", tempMarkedTimes).commit();
        
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads markers first, then recomputes the score from the restored spinner positions.
		loadMarkedTimes();
		updateScore();
	}
}
