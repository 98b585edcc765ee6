/*
 * Pressure converter: the user enters a number and picks its unit, and a table lists that amount
 * in each supported unit. unitFactors holds each unit's size in pascals at the same index as its
 * name in unitNames. updateTable turns the input into pascals with the selected factor and divides
 * by each row's factor. The chosen unit and number are kept in preferences and restored during
 * setup; text changes, unit selection and each resume rebuild the whole table.
 */
package com.obvozo.aneiv.ng.lite;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class UnitConversionFragment extends android.support.v4.app.DialogFragment {
	private View rootView;
	private GlobalVars app;
	private Resources resources;
	private EditText baseNumberInput;
	private Spinner unitSpinner;
	
	private ArrayAdapter<String> unitAdapter;
	private ArrayList<String> unitNames = new ArrayList<String>();
	private ArrayList<Double> unitFactors = new ArrayList<Double>();
	/**
	 * Loop and row state kept in fields; rowToggle is never reset, but ten rows flip it an even
	 * number of times per rebuild, so the first row stays white.
	 */
	int selectedUnit;
	int rowIndex;
	int rowColor;
	
	boolean rowToggle = false;
	/**
	 * Last parsed input, written by both the text watcher and updateTable.
	 */
	double baseValue = 0.0;
	
	/**
	 * Needs rootView, resources, unitSpinner and baseNumberInput, so it can only run once
	 * onActivityCreated has assigned the spinner and the input.
	 */
	public void updateTable(){
		selectedUnit = unitSpinner.getSelectedItemPosition();
		try {
			// Unparsable input falls back to 0, giving an all-zero table.
			baseValue = UnitConverter.parseDouble(baseNumberInput.getText().toString());
		}
		catch (NumberFormatException e){
			baseValue = 0.0;
		}
		
		TableLayout conversionTableLayout = (TableLayout) rootView.findViewById(R.id.conversionTableLayout);
		
		// Old rows are dropped so each call rebuilds the table rather than appending to it.
		conversionTableLayout.removeAllViews();
		
		
		TableRow tableRow;
		  
	    TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
	    		TableLayout.LayoutParams.MATCH_PARENT,
	    		TableLayout.LayoutParams.WRAP_CONTENT);
	
	    // Zero width with equal 0.5 weights splits each row evenly between name and value.
	    TableRow.LayoutParams cellParams1 = new TableRow.LayoutParams(
	    		        0,
	    		        TableRow.LayoutParams.WRAP_CONTENT,
	    		        0.5f);
	    
	    TableRow.LayoutParams cellParams2 = new TableRow.LayoutParams(
    		        0,
    		        TableRow.LayoutParams.WRAP_CONTENT,
    		        0.5f);
		
		TextView nameCell;
		
		TextView valueCell;

		DecimalFormat df;
		// Ten fixed decimals with at least one integer digit.
		df = new DecimalFormat("#0.0000000000");
		
		// E.g. 1 Bar gives 1 × 100000 = 100000 Pa, and the mmHG row then shows 100000 / 133.3224 ≈
		// 750.06.
		double multiplyfactor = unitFactors.get(selectedUnit);
		double pascalValue = baseValue * Double.valueOf(multiplyfactor);
		
	    // One row per unit, in list order.
	    for(rowIndex=0;rowIndex<unitNames.size();++rowIndex){
	
	    		//colored rows
		          if(rowToggle == true){
		                  rowColor=resources.getColor(R.color.lightgrey);
		          }
		          else {
		                  rowColor=resources.getColor(R.color.white);
		          }
		          rowToggle = !rowToggle;
	
		  	//new row
		    tableRow = new TableRow(rootView.getContext());
		    //set layout parameters of the row
		    tableRow.setLayoutParams(tableParams);
		    //set colors of the row
		    tableRow.setBackgroundColor(rowColor);
	
		   	//first cell: unit name
		    nameCell = new TextView(rootView.getContext());
		    //set layout parameters of the cell
		    nameCell.setLayoutParams(cellParams1);
		    //set unit name text
		    nameCell.setText(unitNames.get(rowIndex));
		    //set text size
		    nameCell.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
		    //set text color
		    nameCell.setTextColor(Color.BLACK);
	
		    //second cell: converted value
		    valueCell = new TextView(rootView.getContext());
		    //define layout parameters of the cell
		    valueCell.setLayoutParams(cellParams2);
		    //set text
		    valueCell.setText(df.format(pascalValue/Double.valueOf(unitFactors.get(rowIndex))));
		    //set text size
		    valueCell.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
		    //set text color
		    valueCell.setTextColor(Color.BLACK);
		    //add views in row
		    tableRow.addView(nameCell);
		    tableRow.addView(valueCell);
		    //add row in TableLayout;
		    conversionTableLayout.addView(tableRow);
	    }
		
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// A fresh view is inflated each time, and the unit lists are rebuilt with it.
		rootView = inflater.inflate(R.layout.tool_unit_conversion, container, false);

		getDialog().setTitle(getResources().getString(R.string.unitConversion));
		
		resources = getResources();

		// list of units, filled anew when the view is created again
		unitFactors.clear();
		unitNames.clear();
		// Factors are pascals per unit and must stay index-aligned with the names below; mmHG and
		// Torr share one factor.
		unitFactors.add(1d); // = Pa
		unitFactors.add(1000d);
		unitFactors.add(100000d);
		unitFactors.add(101325d);
		unitFactors.add(98066.5d);
		unitFactors.add(133.3224d);
		unitFactors.add(1333.224d);
		unitFactors.add(133.3224d);
		unitFactors.add(9.80638d);
		unitFactors.add(98.0638d);
		unitNames.add("Pa");
		unitNames.add("KPa");
		unitNames.add("Bar");
		unitNames.add("Std. Atmosphere");
		unitNames.add("Tech. Atmosphere");
		unitNames.add("mmHG");
		unitNames.add("cmHG");
		unitNames.add("Torr");
		unitNames.add("mmH20");
		unitNames.add("cmH20");

		// The adapter wraps unitNames itself, so a spinner position indexes both lists.
		unitAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, unitNames);
		
		return rootView;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, android.R.style.Theme_Light);

		app = (GlobalVars) getActivity().getApplication();
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		unitSpinner = (Spinner) rootView.findViewById(R.id.convertFromUnit);
		unitSpinner.setAdapter(unitAdapter);
		// Restores the last chosen unit, defaulting to Pa at position 0.
		unitSpinner.setSelection(app.getPrefs().getInt("pref_toolUnitConversionTargetUnit", 0));
		
		// Assigned before the watcher is added and its text restored, because the watcher calls
		// updateTable, which reads this field and the spinner.
		baseNumberInput = ((EditText) rootView.findViewById(R.id.baseNumber));
		
		baseNumberInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				baseValue = UnitConverter.parseDouble(s.toString());
				// NaN replaces the text with 0, which runs this watcher again on the new text.
				if(Double.isNaN(baseValue)) baseNumberInput.setText("0");
				// Stored as formatted text and read back into the field on the next setup.
				app.getPrefsEditor().putString("pref_toolUnitConversionBaseNumber", 
						app.getNumberFormat().format(baseValue)).commit();
				updateTable();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after)
			{}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{}
		});
		
		// Restoring the stored text fires the watcher above, so the table is first built here.
		baseNumberInput.setText(app.getPrefs().getString("pref_toolUnitConversionBaseNumber","0"));
		
		unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Saves the chosen unit position and rebuilds the table for it.
				app.getPrefsEditor().putInt("pref_toolUnitConversionTargetUnit", position).commit();
				updateTable();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{}
		});
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Rebuilds the table each time the dialog resumes.
		updateTable();
	}
}
