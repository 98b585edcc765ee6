/*
 * Shows three spinners for eye, motor and verbal responses, with option lists chosen by patient
 * age. Each spinner turns its selected position into a score, and the sum colours a result panel
 * using three configurable cutoffs. Every selection is saved to prefs and calls updateScore, which
 * refreshes the shared score fields. The mark-time button snapshots those fields into markedTimes
 * and a visible row. onPause writes markedTimes to prefs as one '#'-joined string, and
 * loadMarkedTimes rebuilds the rows from it in onResume, after onActivityCreated has set up the
 * inflater, spinners and row container they depend on.
 */
package com.obvozo.aneiv.ng.lite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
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
import java.util.Iterator;
import java.util.Map;

public class GcsFragment extends android.support.v4.app.DialogFragment {
			
	private GlobalVars globals;
	private Patient patient;
	/**
	 * Inclusive upper bounds checked from severe upward, read in onActivityCreated with defaults
	 * 14, 12 and 8.
	 */
	private int mildCutoff, moderateCutoff, severeCutoff;
	/**
	 * These hold computed scores, not spinner positions; markCount is the last key handed out in
	 * markedTimes.
	 */
	private int eyeScore=0, motorScore=0, verbalScore=0, markCount=0, gcsTotal;
	/**
	 * Maps a row key to "time|eye;verbal;motor"; deleting a row removes its key, so keys can have
	 * gaps.
	 */
	private HashMap<Integer, String> markedTimes=new HashMap<Integer, String>();
	private Spinner eyeSpinner, motorSpinner, verbalSpinner;
	private TextView resultText;
	private LinearLayout resultBackground;
	private Context context;
	private ArrayAdapter spinnerAdapter;
	private LinearLayout markedTimesContainer;
	private Button markTimeButton;
	private View rootView;
	private Resources resources;
	/**
	 * Package-private and set from the application context in onActivityCreated; the onCreateView
	 * parameter of the same name shadows it there.
	 */
	LayoutInflater inflater;
	
	private void loadMarkedTimes() {		
		// entries are saved as "time|eye;verbal;motor", joined with '#'
		String markedString=globals.getPrefs().getString("app_data_marked_times", "");
		// Arrays.sort orders entries as strings, so rows follow the text order of their leading
		// timestamps.
		String[] entries=markedString.split("#");
		Arrays.sort(entries);
		// Clearing both the map and the container stops repeated onResume calls from duplicating
		// rows; keys restart at 1 and are renumbered 1..n.
		markedTimes.clear();
		markedTimesContainer.removeAllViews();
		markCount=0;
		// An empty saved string splits to a single empty entry with no '|' part, which this guard
		// keeps away from the parsing below.
		if (markedString.length()>1) {
			String mTime;
			for (String st:entries) {
				markedTimes.put(++markCount, st);
				mTime=st.split("\\|")[0];
				// The score part is eye;verbal;motor in the order written by the mark-time
				// handler, so "…|4;5;6" sums to 15.
				String[] scores=st.split("\\|")[1].split(";");
				int total=Integer.valueOf(scores[0])+Integer.valueOf(scores[1])+Integer.valueOf(scores[2]);
				RelativeLayout row=(RelativeLayout)inflater.inflate((R.layout.gcs_marked_time), null);
				// row and its delete button share the id markCount+10000
				row.setId(markCount+10000);
				Button deleteButton;
				(deleteButton=(Button)row.findViewById(R.id.RLtimeButton)).setId(markCount+10000);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The row is only hidden and stays in the container until the next
						// loadMarkedTimes; for id 10003 the removed key is 3.
						rootView.findViewById(v.getId()).setVisibility(View.GONE);
						markedTimes.remove(v.getId()-10000);
					}
				});				
				((TextView)row.findViewById(R.id.RLmarkedTime)).setText(globals.formatTime(7, Long.valueOf(mTime))+" "+resources.getString(R.string.gcs_eye_letter)
						+scores[0]+"/"+resources.getString(R.string.gcs_verbal_letter)
						+scores[1]+"/"+resources.getString(R.string.gcs_motor_letter)
						+scores[2]+"="+total);
				markedTimesContainer.addView(row);
			}
		}
	}
	/**
	 * Position 0 is the highest score in each list, e.g. eye 1, motor 0, verbal 2 gives 3+6+3=12;
	 * a position outside the cases keeps the previous score.
	 */
	private void updateScore() {
		switch(eyeSpinner.getSelectedItemPosition()) {
		case 0: { eyeScore=4; break; }
		case 1: { eyeScore=3; break; }
		case 2: { eyeScore=2; break; }
		case 3: { eyeScore=1; break; }
		}
		switch(motorSpinner.getSelectedItemPosition()) {
		case 0: { motorScore=6; break; }
		case 1: { motorScore=5; break; }
		case 2: { motorScore=4; break; }
		case 3: { motorScore=3; break; }
		case 4: { motorScore=2; break; }
		case 5: { motorScore=1; break; }
		}
		switch(verbalSpinner.getSelectedItemPosition()) {
		case 0: { verbalScore=5; break; }
		case 1: { verbalScore=4; break; }
		case 2: { verbalScore=3; break; }
		case 3: { verbalScore=2; break; }
		case 4: { verbalScore=1; break; }
		}
		gcsTotal=eyeScore+motorScore+verbalScore;
		String resultDescription;
		// With defaults, 12 fails the ≤8 test and passes ≤12, so it shows magenta and moderate; 15
		// passes none and shows green.
		if (gcsTotal<=severeCutoff) {
			resultBackground.setBackgroundColor(Color.RED);
			resultDescription=resources.getString(R.string.gcs_severe);
		}
		else if (gcsTotal<=moderateCutoff) {
			resultBackground.setBackgroundColor(Color.MAGENTA);
			resultDescription=resources.getString(R.string.gcs_moderate);
		}
		else if (gcsTotal<=mildCutoff) {
			resultBackground.setBackgroundColor(Color.YELLOW);
			resultDescription=resources.getString(R.string.gcs_mild);
		}
		else {
			resultBackground.setBackgroundColor(Color.GREEN);
			resultDescription=resources.getString(R.string.gcs_normal);
		}
		// The age group comes from globals.getPatient() at call time, not from the patient field
		// cached in onCreate.
		resultText.setText(globals.getPatient().getAgeGroupName()+" GCS = "+String.valueOf(gcsTotal)+"\n"+resultDescription+"\n"
				+resources.getString(R.string.gcs_eye_letter)+eyeScore+"/"
				+resources.getString(R.string.gcs_verbal_letter)+verbalScore+"/"
				+resources.getString(R.string.gcs_motor_letter)+motorScore);				
	}				
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An already inflated rootView is reused, so the spinners and rows survive a re-creation
		// of the fragment's view.
		if (rootView == null) { rootView = inflater.inflate(R.layout.gcs, container, false); }
		getDialog().setTitle(getResources().getString(R.string.gcs_title));
		// Set here so it is ready before onActivityCreated and onResume build their texts.
		resources=getResources();
		return rootView;
	}	
					
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle has to run before the dialog is created, which is why it is here and not in
		// onCreateView.
		setStyle(STYLE_NORMAL, android.R.style.Theme_Light);
		globals=(GlobalVars)getActivity().getApplication();
		patient=globals.getPatient();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context=getActivity();
		inflater=(LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mildCutoff=globals.getDefaultPrefs().getInt("settings_tools_cutof_gcs_mild", 14);
		moderateCutoff=globals.getDefaultPrefs().getInt("settings_tools_cutof_gcs_moderate", 12);
		severeCutoff=globals.getDefaultPrefs().getInt("settings_tools_cutof_gcs_severe", 8);
		resultText=(TextView)rootView.findViewById(R.id.result_text);
		resultBackground=(LinearLayout)rootView.findViewById(R.id.result_background);						
		eyeSpinner=(Spinner)rootView.findViewById(R.id.gcs_eye_opening);
		// Ages up to 1 use the infant list, ages up to the adult threshold use the child list, and
		// older ages use the adult list.
		if (patient.getAgeYears()<=1) { spinnerAdapter=ArrayAdapter.createFromResource(context, R.array.gcs_eye_opening_infant, android.R.layout.simple_spinner_item); }
		else if (patient.getAgeYears()<=patient.getAdultAgeThreshold()) { spinnerAdapter=ArrayAdapter.createFromResource(context, R.array.gcs_eye_opening_child, android.R.layout.simple_spinner_item); }
		else { spinnerAdapter=ArrayAdapter.createFromResource(context, R.array.gcs_eye_opening, android.R.layout.simple_spinner_item); }
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		eyeSpinner.setAdapter(spinnerAdapter);
		eyeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Persisting the position lets the next opening restore it through
					// setSelection below.
					globals.getPrefsEditor().putInt("gcsEyeResponse", position).commit();
					updateScore();
			}
		});
		// The listener is attached before the saved position is restored, so the restored
		// selection also reaches updateScore.
		eyeSpinner.setSelection(globals.getPrefs().getInt("gcsEyeResponse", 0));				
		motorSpinner=(Spinner)rootView.findViewById(R.id.gcs_motor_response);
		if (patient.getAgeYears()<=1) { spinnerAdapter=ArrayAdapter.createFromResource(context, R.array.gcs_motor_response_infant, android.R.layout.simple_spinner_item); }
		else if (patient.getAgeYears()<=patient.getAdultAgeThreshold()) { spinnerAdapter=ArrayAdapter.createFromResource(context, R.array.gcs_motor_response_child, android.R.layout.simple_spinner_item); }
		else { spinnerAdapter=ArrayAdapter.createFromResource(context, R.array.gcs_motor_response, android.R.layout.simple_spinner_item); }			
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		motorSpinner.setAdapter(spinnerAdapter);
		motorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				globals.getPrefsEditor().putInt("gcsMotorResponse", position).commit();
				updateScore();
			}
		});
		motorSpinner.setSelection(globals.getPrefs().getInt("gcsMotorResponse", 0));				
		verbalSpinner=(Spinner)rootView.findViewById(R.id.gcs_verbal_response);
		// Verbal uses its own age bands; age 2 matches the first test and gets the 0_2 list, not
		// 2_5.
		if (patient.getAgeYears()<=2) { spinnerAdapter=ArrayAdapter.createFromResource(context, R.array.gcs_verbal_response_0_2, android.R.layout.simple_spinner_item); }
		else if (patient.getAgeYears()<=5) { spinnerAdapter=ArrayAdapter.createFromResource(context, R.array.gcs_verbal_response_2_5, android.R.layout.simple_spinner_item); }
		else if (patient.getAgeYears()<=patient.getAdultAgeThreshold()) { spinnerAdapter=ArrayAdapter.createFromResource(context, R.array.gcs_verbal_response_above_5, android.R.layout.simple_spinner_item); }
		else { spinnerAdapter=ArrayAdapter.createFromResource(context, R.array.gcs_verbal_response, android.R.layout.simple_spinner_item); }			
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		verbalSpinner.setAdapter(spinnerAdapter);
		verbalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				globals.getPrefsEditor().putInt("gcsVERBALResponse", position).commit();
				updateScore();
			} });
		verbalSpinner.setSelection(globals.getPrefs().getInt("gcsVERBALResponse", 0));				
		markedTimesContainer=(LinearLayout)rootView.findViewById(R.id.marked_times);						
		(markTimeButton=(Button)rootView.findViewById(R.id.gcs_mark_time)).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				final String mTime=globals.getCurrentTimestamp();
				RelativeLayout row=(RelativeLayout)inflater.inflate((R.layout.gcs_marked_time), null);				
				// Pre-incrementing continues after the keys made by loadMarkedTimes, so a new row
				// never reuses a live key.
				row.setId(++markCount+10000);
				Button deleteButton;
				(deleteButton=(Button)row.findViewById(R.id.RLtimeButton)).setId(markCount+10000);
				deleteButton.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						rootView.findViewById(v.getId()).setVisibility(View.GONE);
						markedTimes.remove(v.getId()-10000);
					}
				});
				((TextView)row.findViewById(R.id.RLmarkedTime)).setText(globals.formatTime(7, Long.parseLong(mTime))+" "
						+resources.getString(R.string.gcs_eye_letter)+eyeScore+"/"
						+resources.getString(R.string.gcs_verbal_letter)+verbalScore+"/"
						+resources.getString(R.string.gcs_motor_letter)+motorScore+"="
						+gcsTotal);
				markedTimesContainer.addView(row);
				// Same "time|eye;verbal;motor" format that loadMarkedTimes parses, so the row
				// survives the next pause and resume.
				markedTimes.put(markCount, mTime+"|"+String.valueOf(eyeScore)+";"+String.valueOf(verbalScore)+";"+String.valueOf(motorScore));		
			} });		
	}

	@Override
	public void onPause() {
		super.onPause();
		// HashMap iteration order is unspecified; loadMarkedTimes sorts the entries again on
		// reload.
		Iterator it=markedTimes.entrySet().iterator();
		String saveString="";		
		while (it.hasNext()) { saveString+=((Map.Entry<Integer, String>)it.next()).getValue()+"#"; }
		// Drops the trailing '#'; an empty map writes "", which loadMarkedTimes reads as no rows.
		if (saveString.length()>0) { globals.getPrefsEditor().putString("app_data_marked_times", saveString.substring(0, saveString.length()-1)).commit(); }
		else { globals.getPrefsEditor().putString("app_data_marked_times", "").commit(); }		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the rows from the saved string, then refreshes the result panel from the
		// current spinner positions.
		loadMarkedTimes();
		updateScore();
	}
	
}
