/*
 * Static helpers for pressure conversion by unit index, lenient number parsing that falls back to
 * 0, and short toasts. convertPressure and convertPressureFromBase use the same four factors,
 * multiplying and dividing respectively.
 */
package com.obvozo.aneiv.ng.lite;

import android.content.Context;
import android.widget.Toast;

public class UnitConverter {
    /**
     * Unit index 0 to 3 selects a factor. Any other index returns 0. Inverse of
     * convertPressureFromBase for the same index. Example: index 2, value 5 gives 50.
     */
    public static double convertPressure(int fromUnit, double value) {
    	double pressure = 0;
		switch (fromUnit) {
			case 0:
				pressure = value * 7.500637531280518;
				break;

			case 1:
				pressure = value * 0.7355615496635437;
				break;
				
			case 2:
				pressure = value * 10;
				break;

			case 3:
				pressure = value * 1;
				break;
		}
		return pressure;
    }
    
    /**
     * Divides by the factor that convertPressure multiplies by; an index outside 0 to 3 returns 0.
     * Example: index 2, value 50 gives 5.
     */
    public static double convertPressureFromBase(int toUnit, double value) {
    	double pressure = 0;
		switch (toUnit) {
			case 0:
				pressure = value / 7.500637531280518;
				break;

			case 1:
				pressure = value / 0.7355615496635437;
				break;
				
			case 2:
				pressure = value / 10;
				break;

			case 3:
				pressure = value / 1;
				break;
		}
		return pressure;
    }
    
    /**
     * Accepts a comma as decimal separator; empty text or text that does not parse gives 0.
     * Example: "3,5" gives 3.5.
     */
    public static double parseDouble(String input) {
    	String corrected = input.replace(',', '.');
    	// A lone "." or "," becomes "0." and parses as 0.
    	if (corrected.equals(".")) corrected = "0" + corrected;
		if (corrected.length() == 0) corrected = "0";
		double parsed = 0;
		try
		{
			parsed = Double.valueOf(corrected);
		}catch (NumberFormatException e) {
		}
		return parsed;
    }
    
    /**
     * No comma handling; empty or non-numeric text gives 0.
     */
    public static int parseInt(String input) {
		int parsed = 0;
		try
		{
			parsed = Integer.valueOf(input);
		}catch (NumberFormatException e) {
		}
		return parsed;
    }
    
    public static void showToast(String text, Context c) {
    	Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
    }
    
}
