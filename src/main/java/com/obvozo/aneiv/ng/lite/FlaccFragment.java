/*
 * Shows a dialog where five spinners each give a rating of 0, 1 or 2, and shows their sum with a
 * colored band and a label. It can also record timestamped snapshots of the five ratings ("marked
 * times"), list them, and let the user remove them. Each spinner position is committed to shared
 * preferences under its own key as soon as it is selected. Marked times are held in an in-memory
 * map that onResume rebuilds from one '#'-joined preference string and onPause writes back. The
 * lifecycle order matters: onCreateView inflates the root view and sets resources,
 * onActivityCreated finds the views and wires the listeners, and onResume fills the list and
 * computes the score.
 */
package com.obvozo.aneiv.ng.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FlaccFragment extends DialogFragment {
	// layout variables
	private View rootView;
	/**
	 * Set in onActivityCreated from the hosting activity; used to build the spinner adapters and
	 * the inflater.
	 */
	private Context context;
	private Spinner faceSpinner, legsSpinner, activitySpinner, crySpinner,
			consolabilitySpinner;
	/**
	 * Reused for every spinner, so after setup it holds only the last adapter created.
	 */
	private ArrayAdapter spinnerAdapter;
	private Resources resources;
	private LinearLayout resultBackground;
	private TextView resultText;
	private ImageView helpImage;
	private LinearLayout markedTimesLayout;
	private Button markTimeButton;
	private LayoutInflater inflater;

	// data variables
	private GlobalVars globalVars;
	private Patient patient;
	/**
	 * These start at 2, but updateScore overwrites them from the spinner positions, and the
	 * marked-time rows read them.
	 */
	private int faceScore = 2;
	private int legsScore = 2;
	private int activityScore = 2;
	private int cryScore = 2;
	private int consolabilityScore = 2;
	/**
	 * With each part between 0 and 2, the sum ranges from 0 to 10.
	 */
	private int totalScore;
	/**
	 * Highest key handed out so far; a new mark uses markCount + 1. Removing a row never lowers
	 * it, so keys stay unique until the next loadMarkedTimes resets it.
	 */
	private int markCount = 0;
	/**
	 * Maps a key to "timestamp|face;legs;activity;cry;consolability". A row's view ID is its key
	 * plus 10000.
	 */
	private HashMap<Integer, String> markedTimes = new HashMap<Integer, String>();

	/**
	 * Clears the map, the row views and the counter before rebuilding, so repeated onResume calls
	 * do not duplicate rows. Entries are sorted as plain strings, because onPause writes them in
	 * HashMap order.
	 */
	private void loadMarkedTimes() {
		SharedPreferences prefs = globalVars.getPrefs();
		String markedTimesData = prefs.getString("app_data_marked_times_flacc",
				"");
		String[] entries = markedTimesData.split("#");
		Arrays.sort(entries);

		this.markedTimes.clear();
		markedTimesLayout.removeAllViews();
		this.markCount = 0;

		// An empty preference splits into one empty entry with no '|' part, and reading
		// timeSegments[1] would then fail; this check skips that case.
		if (markedTimesData.length() > 1) {
			for (final String time : entries) {
				// Keys are renumbered 1..n in sorted order, so keys from before the pause are not
				// kept.
				this.markedTimes.put(markCount + 1, time);
				markCount++;

				// entry format: timestamp|face;legs;activity;cry;consolability
				String[] timeSegments = time.split("\\|");
				String[] details = timeSegments[1].split(";");
				Log.d("FLACC", "FLACCLoggedTime              :" + time);
				Log.d("FLACC", "FLACCLoggedTime_FACE         :" + details[0]);
				Log.d("FLACC", "FLACCLoggedTime_LEGS         :" + details[1]);
				Log.d("FLACC", "FLACCLoggedTime_ACTIVITY     :" + details[2]);
				Log.d("FLACC", "FLACCLoggedTime_CRY          :" + details[3]);
				Log.d("FLACC", "FLACCLoggedTime_CONSOLABILITY:" + details[4]);

				String timestamp = timeSegments[0];
				// Sums the five stored ratings; for example "…|1;2;0;1;2" gives 6.
				int score = Integer.valueOf(details[0])
						+ Integer.valueOf(details[1])
						+ Integer.valueOf(details[2])
						+ Integer.valueOf(details[3])
						+ Integer.valueOf(details[4]);

				RelativeLayout markedTimeLayout = (RelativeLayout) inflater
						.inflate(R.layout.gcs_marked_time, null);
				// The row and its button share the ID key + 10000. findViewById checks a view
				// before its children, so the click lookup returns the row, which is then hidden,
				// and key = ID − 10000 is removed from the map.
				markedTimeLayout.setId(markCount + 10000);
				Button timeButton = (Button) markedTimeLayout
						.findViewById(R.id.RLtimeButton);
				timeButton.setId(markCount + 10000);
				timeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						RelativeLayout markedTimeView = (RelativeLayout) rootView
								.findViewById(view.getId());
						markedTimeView.setVisibility(View.GONE);
						FlaccFragment.this.markedTimes.remove(view.getId()
								- 10000);
					}
				});

				TextView markedTimeText = (TextView) markedTimeLayout
						.findViewById(R.id.RLmarkedTime);
				// The row text reads: formatted time, title, " = ", score.
				markedTimeText.setText(globalVars.formatTime(7,
						Long.valueOf(timestamp))
						+ " "
						+ resources.getString(R.string.flacc_title)
						+ " = "
						+ score);

				markedTimesLayout.addView(markedTimeLayout);
			}
		}
	}

	/**
	 * Reads the five spinners into their scores, sums them, and picks the band: 0 is green, 1–3
	 * yellow, 4–6 magenta, 7–10 red. For example, 1+1+0+2+1 = 5 falls in the 4–6 band, so it shows
	 * magenta with the moderate-pain text.
	 */
	private void updateScore() {
		String result = "";

		// read Face spinner position
		switch (faceSpinner.getSelectedItemPosition()) {
		// The position is the score. Any position other than 0–2, such as -1 when nothing is
		// selected, leaves the previous score.
		case 0:
			this.faceScore = 0;
			break;
		case 1:
			this.faceScore = 1;
			break;
		case 2:
			this.faceScore = 2;
			break;
		}

		// read Legs spinner position
		switch (legsSpinner.getSelectedItemPosition()) {
		case 0:
			this.legsScore = 0;
			break;
		case 1:
			this.legsScore = 1;
			break;
		case 2:
			this.legsScore = 2;
			break;
		}

		// read Activity spinner position
		switch (activitySpinner.getSelectedItemPosition()) {
		case 0:
			this.activityScore = 0;
			break;
		case 1:
			this.activityScore = 1;
			break;
		case 2:
			this.activityScore = 2;
			break;
		}

		// read Cry spinner position
		switch (crySpinner.getSelectedItemPosition()) {
		case 0:
			this.cryScore = 0;
			break;
		case 1:
			this.cryScore = 1;
			break;
		case 2:
			this.cryScore = 2;
			break;
		}

		// read Consolability spinner position
		switch (consolabilitySpinner.getSelectedItemPosition()) {
		case 0:
			this.consolabilityScore = 0;
			break;
		case 1:
			this.consolabilityScore = 1;
			break;
		case 2:
			this.consolabilityScore = 2;
			break;
		}

		// calculate final score and display it
		this.totalScore = this.faceScore + this.legsScore + this.activityScore
				+ this.cryScore + this.consolabilityScore;

		if (this.totalScore == 0) {
			resultBackground.setBackgroundColor(Color.GREEN);
			result = resources
					.getString(R.string.flacc_relaxed_comfortable);
		} else if (this.totalScore <= 3) {
			resultBackground.setBackgroundColor(Color.YELLOW);
			result = resources.getString(R.string.flacc_mild_discomfort);
		} else if (this.totalScore <= 6) {
			resultBackground.setBackgroundColor(Color.MAGENTA);
			result = resources.getString(R.string.flacc_moderate_pain);
		} else if (this.totalScore <= 10) {
			resultBackground.setBackgroundColor(Color.RED);
			result = resources.getString(R.string.flacc_severe_discomfort);
		}
		// Three lines: title, band label, number. A total outside 0–10 leaves the label empty and
		// the background unchanged.
		resultText.setText(resources.getString(R.string.flacc_title) + "\n"
				+ result + "\n" + this.totalScore);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflated view is kept in a field and reused if this runs again, so later lookups go
		// through the same rootView.
		if (rootView == null) {
			rootView = inflater
					.inflate(R.layout.flacc, container, false /* attachToRoot */);
		}

		getDialog().setTitle(
				getResources().getString(R.string.flacc_title));

		// Assigned here because updateScore and the row builders read it; onActivityCreated and
		// onResume run after this.
		resources = this.getResources();

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The application object must be a GlobalVars, or the cast throws.
		super.onCreate(savedInstanceState);

		// set theme
		this.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light);

		// setup global access to variables
		this.globalVars = (GlobalVars) getActivity().getApplication();

		// setup global access to the patient
		this.patient = this.globalVars.getPatient();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// setup context
		this.context = getActivity();

		// The inflater is taken from the application context and is used to build every
		// marked-time row.
		this.inflater = (LayoutInflater) context.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// setup on-screen help
		this.helpImage = (ImageView) rootView.findViewById(R.id.flacc_help);
		// The help image starts hidden.
		this.helpImage.setVisibility(View.GONE);

		// setup result views
		this.resultText = (TextView) rootView.findViewById(R.id.result_text);
		this.resultBackground = (LinearLayout) rootView
				.findViewById(R.id.result_background);

		// setup Face spinner
		faceSpinner = (Spinner) rootView.findViewById(R.id.flacc_face);
		// Item order in each array must match the scores 0, 1, 2, because updateScore uses the
		// position as the score.
		spinnerAdapter = ArrayAdapter.createFromResource(context,
				R.array.flacc_face_array, android.R.layout.simple_spinner_item);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		faceSpinner.setAdapter(spinnerAdapter);
		faceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Saves the new position at once, then recomputes the total.
				globalVars.getPrefsEditor().putInt("flaccFace", position)
						.commit();
				updateScore();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// do nothing
			}
		});
		// Restores the saved position, or the first item if none is saved, after the listener is
		// attached.
		faceSpinner.setSelection(globalVars.getPrefs().getInt("flaccFace", 0));

		// setup Legs spinner
		legsSpinner = (Spinner) rootView.findViewById(R.id.flacc_legs);
		spinnerAdapter = ArrayAdapter.createFromResource(context,
				R.array.flacc_legs_array, android.R.layout.simple_spinner_item);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		legsSpinner.setAdapter(spinnerAdapter);
		legsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				globalVars.getPrefsEditor().putInt("flaccLegs", position)
						.commit();
				updateScore();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// do nothing
			}
		});
		legsSpinner.setSelection(globalVars.getPrefs().getInt("flaccLegs", 0));

		// setup Activity spinner
		activitySpinner = (Spinner) rootView.findViewById(R.id.flacc_activity);
		spinnerAdapter = ArrayAdapter.createFromResource(context,
				R.array.flacc_activity_array,
				android.R.layout.simple_spinner_item);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		activitySpinner.setAdapter(spinnerAdapter);
		activitySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						globalVars.getPrefsEditor()
								.putInt("flaccActivity", position).commit();
						updateScore();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// do nothing
					}
				});
		activitySpinner.setSelection(globalVars.getPrefs().getInt(
				"flaccActivity", 0));

		// setup Cry spinner
		crySpinner = (Spinner) rootView.findViewById(R.id.flacc_cry);
		spinnerAdapter = ArrayAdapter.createFromResource(context,
				R.array.flacc_cry_array, android.R.layout.simple_spinner_item);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		crySpinner.setAdapter(spinnerAdapter);
		crySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				globalVars.getPrefsEditor().putInt("flaccCry", position)
						.commit();
				updateScore();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// do nothing
			}
		});
		crySpinner.setSelection(globalVars.getPrefs().getInt("flaccCry", 0));

		// setup Consolability spinner
		consolabilitySpinner = (Spinner) rootView
				.findViewById(R.id.flacc_consolability);
		spinnerAdapter = ArrayAdapter.createFromResource(context,
				R.array.flacc_consolability_array,
				android.R.layout.simple_spinner_item);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		consolabilitySpinner.setAdapter(spinnerAdapter);
		consolabilitySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						globalVars
								.getPrefsEditor()
								.putInt("flaccConsolability", position)
								.commit();
						updateScore();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// do nothing
					}
				});
		consolabilitySpinner.setSelection(globalVars.getPrefs().getInt(
				"flaccConsolability", 0));

		// marked times table
		this.markedTimesLayout = (LinearLayout) rootView
				.findViewById(R.id.marked_times);

		// set event for "mark time" button
		this.markTimeButton = (Button) rootView
				.findViewById(R.id.flacc_mark_time);
		// Adds a row built from the current scores and stores the matching entry in the map. It is
		// written to preferences only in onPause.
		this.markTimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String timestamp = globalVars.getCurrentTimestamp();

				// add time to temporary table
				RelativeLayout markedTimeLayout = (RelativeLayout) inflater
						.inflate(R.layout.gcs_marked_time, null);
				// Uses markCount + 1 so the view ID matches the key assigned below.
				markedTimeLayout.setId(FlaccFragment.this.markCount + 1 + 10000);
				Button timeButton = (Button) markedTimeLayout
						.findViewById(R.id.RLtimeButton);
				timeButton.setId(FlaccFragment.this.markCount + 1 + 10000);
				timeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						RelativeLayout markedTimeView = (RelativeLayout) rootView
								.findViewById(view.getId());
						markedTimeView.setVisibility(View.GONE);
						FlaccFragment.this.markedTimes.remove(view.getId()
								- 10000);
					}
				});

				TextView markedTimeText = (TextView) markedTimeLayout
						.findViewById(R.id.RLmarkedTime);
				// The timestamp from getCurrentTimestamp must parse as a long, or this throws.
				markedTimeText.setText(globalVars.formatTime(7,
						Long.parseLong(timestamp))
						+ " "
						+ resources.getString(R.string.flacc_title)
						+ " = "
						+ (Integer.valueOf(faceScore)
								+ Integer.valueOf(legsScore)
								+ Integer.valueOf(activityScore)
								+ Integer.valueOf(cryScore) + Integer
									.valueOf(consolabilityScore)));

				FlaccFragment.this.markedTimesLayout
						.addView(markedTimeLayout);

				// A compound assignment evaluates to the new value, so the key is markCount after
				// the increment, matching the ID offset used above.
				markedTimes.put(
						FlaccFragment.this.markCount += 1,
						timestamp + "|" + String.valueOf(faceScore) + ";"
								+ String.valueOf(legsScore) + ";"
								+ String.valueOf(activityScore) + ";"
								+ String.valueOf(cryScore) + ";"
								+ String.valueOf(consolabilityScore));
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();

		// Joins the map values with '#' and drops the trailing separator. For example, entries A
		// and B give "A#B#" and then "A#B". The order follows HashMap iteration, which is why
		// loadMarkedTimes sorts.
		Iterator<Map.Entry<Integer, String>> entries = FlaccFragment.this.markedTimes
				.entrySet().iterator();
		String markedTimesData = "";
		while (entries.hasNext()) {
			Map.Entry<Integer, String> thisEntry = entries.next();
			markedTimesData += thisEntry.getValue() + "#";
		}
		// Both branches write the key, so removing every row stores an empty string rather than
		// leaving old data.
		if (markedTimesData.length() > 0) {
			markedTimesData = markedTimesData.substring(0,
					markedTimesData.length() - 1);
			globalVars.getPrefsEditor()
					.putString("app_data_marked_times_flacc", markedTimesData)
					.commit();
		} else {
			globalVars.getPrefsEditor()
					.putString("app_data_marked_times_flacc", "").commit();
		}
	}

	@Override
	public void onResume() {
		// loadMarkedTimes needs markedTimesLayout and inflater, set in onActivityCreated, which
		// runs before this. updateScore then refreshes the total from the restored spinners.
		super.onResume();

		// populate marked times table
		loadMarkedTimes();
		updateScore();
	}
}
