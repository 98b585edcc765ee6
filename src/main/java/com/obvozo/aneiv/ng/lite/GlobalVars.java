/*
 * Holds application-wide state: at process start onCreate loads resources, builds the medication
 * database helper, opens two preference stores, reads the package version, rebuilds the Patient
 * from stored preferences and sets up number formatting. Screens reach the shared medication list,
 * category map, patient and preferences through this object. reloadMedicationsIfNeeded refills the
 * medication list and category map for the active list id whenever the "options_recalcMeds" flag
 * is set or the list is empty, and both import methods set that flag so the next reload picks up
 * imported data. It also offers formatting helpers for patient text, times and date keys, plus
 * dialog, toast and demo-gated logging helpers, some of which need setContext to be called first.
 */
package com.obvozo.aneiv.ng.lite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutionException;

@SuppressLint("UseSparseArrays")
public class GlobalVars extends Application {

	/**
	 * Created in onCreate; every load and save in this class goes through this helper.
	 */
	private MedicationDatabase dbHelper;
	/**
	 * Set from outside through setContext, never in onCreate; showDialog and both import methods
	 * use it, so it must be set before they run.
	 */
	private Context context;
	private Resources resources;
	/**
	 * Replaced as a whole by loadMedications, so a caller holding an older reference keeps the old
	 * contents.
	 */
	private ArrayList<Medication> medications;
	/**
	 * "AneIvPrefs" holds the patient data, the active list id and the recalc flag; defaultPrefs
	 * holds settings-screen values such as digit count and list server.
	 */
	private SharedPreferences prefs;
	private SharedPreferences defaultPrefs;
	/**
	 * Both editors are created once in onCreate and reused; every write through them is committed
	 * at once.
	 */
	private SharedPreferences.Editor prefsEditor;
	private SharedPreferences.Editor defaultPrefsEditor;
	
	/**
	 * Category id to Category for the active list; replaced by loadCategories.
	 */
	private HashMap<Integer, Category> categoryMap;
	private Patient patient;
	private NumberFormat numberFormat;

	public ArrayList<String> items = new ArrayList<String>();
	/**
	 * applyDefaults treats any list id below this threshold as not locally created and renumbers
	 * it to this value.
	 */
	public int minLocalListId = 100000;
	/**
	 * Starts true; it gates all logging here and picks the demo host and parameter in
	 * importMedicationList.
	 */
	private boolean demoMode = true;

	// Package version
	private static String versionName;
	/**
	 * Static and filled in onCreate from the package info; it stays at its default if the lookup
	 * fails.
	 */
	private static int versionCode;

	// Symbols
	public static Spannable arrowDown = (Spannable) Html.fromHtml("&#8595;");
	/**
	 * Like arrowDown, each symbol is parsed once at class load from an HTML character reference,
	 * and toString() yields the single character used in labels.
	 */
	public static Spannable arrowUp = (Spannable) Html.fromHtml("&#8593;");
	public static Spannable sigmaSymbol = (Spannable) Html.fromHtml("&#8721;");
	public static Spannable integralSymbol = (Spannable) Html
			.fromHtml("&#8747;");
	public static Spannable arrowRight = (Spannable) Html.fromHtml("&#8594;");
	public static Spannable femaleSymbol = (Spannable) Html.fromHtml("&#9792;");
	public static Spannable maleSymbol = (Spannable) Html.fromHtml("&#9794;");

	/**
	 * Maps the patient's age unit code 0 to 3 to a localized label; any other code returns null,
	 * which string concatenation renders as "null".
	 */
	private String getAgeUnitLabel(int ageUnit, Resources resources) {
		String retval = null;
		switch (ageUnit) {
		case 0:
			retval = resources.getString(R.string.years);
			break;
		case 1:
			retval = resources.getString(R.string.months);
			break;
		case 2:
			retval = resources.getString(R.string.days);
			break;
		case 3:
			retval = resources.getString(R.string.premature);
			break;
		default:
			break;
		}

		return retval;
	}

	/**
	 * Replaces placeholder tokens in stored text: *less* and *greater* become the arrow
	 * characters, *minus* becomes a hyphen and *nlbr* becomes an HTML break, so the result is
	 * meant for Html.fromHtml; for example "a*nlbr*b" becomes "a<br />b".
	 */
	public static String expandSymbols(String text) {
		return text.replace("*less*", arrowDown)
				.replace("*greater*", arrowUp).replace("*minus*", "-")
				.replace("*nlbr*", "<br />");
	}

	/**
	 * Uses Medication.equals on the shared list and returns -1 when the item is absent.
	 */
	public int indexOfMedication(Medication med) {
		return medications.indexOf(med);
	}

	public Context getContext() {
		return context;
	}

	public SparseArray<ListInfo> loadLists(String listId,
			String orderBy) {
		return dbHelper.getLists(listId, orderBy);
	}

	/**
	 * Always records the incoming id as the source id; an id below minLocalListId, e.g. 42, is
	 * renumbered to 100000 and its metadata set to "NA", while 100005 keeps its id and gains
	 * source id 100005. The same object is changed and returned.
	 */
	public ListInfo applyDefaults(ListInfo exportList) {
		exportList.setSourceListId(exportList.getListId());
		if (exportList.getListId() < minLocalListId) {
			exportList.setListId(minLocalListId);
			exportList.setCreatedBy("NA");
			exportList.setListName("NA");
			exportList.setDescription("NA");
		}
		return exportList;

	}

	/**
	 * Describe a patient in a simple format
	 */

	public String describePatient(double weight, Resources resources) {
		// Builds a gender symbol, then age and then weight in kg using the label strings from
		// resources and numberFormat. Age unit 3 drops the number and shows only its label. The
		// weight shown is the argument, not the patient's stored value, so with 2 digits an 18.5
		// prints as "18.50".
		String retval;
		String genderSymbol;
		String ageNumber;

		genderSymbol = patient.isMale() ? maleSymbol.toString() + " "
				: femaleSymbol.toString() + " ";

		ageNumber = (patient.getAgeUnit() == 3) ? "" : String.valueOf(patient
				.getAgeValue())
				+ " ";
		retval = genderSymbol
				+ resources.getString(R.string.age)
				+ ": "
				+ ageNumber
				+ getAgeUnitLabel(patient.getAgeUnit(),resources)
				+ ", "
				+ resources.getString(R.string.weight)
				+ ": "
				+ numberFormat.format(weight)
				+ " "
				+ resources.getString(R.string.kg);

		// Append the weight in its entered unit

		if (patient.getWeightUnitIndex() > 0) {
			// Index 0 adds nothing, so the kg figure stands alone; any other unit adds the raw
			// entered value and its unit name in brackets.
			retval += " (" + numberFormat.format(patient.getWeightInput())
					+ " " + patient.getWeightUnit() + ")";
		}

		return retval;
	}

	/**
	 * Format date and time
	 * 
	 * 0 = HH, 1 = mm, 2 = ss, 3 = milliseconds, 4 = mm:ss, 5 = mm:ss.millis,
	 * 6 = HH:mm, 7 = HH:mm:ss, 8 = HH:mm:ss.millis, 9 = yyyyMMdd_HHmm,
	 * 10 = yyyy_MM_dd_HH_mm, 11 = yyyy-MM-dd:HH:mm, otherwise a time of day
	 */

	public String formatTime(int format, long time) {

		Calendar calendar = Calendar.getInstance();
		// The calendar starts at now, and any time of zero or below leaves it there, so 0 means
		// the current moment.
		calendar.setTimeInMillis(getCurrentTime());
		if (time > 0) {
			calendar.setTimeInMillis(time);
		}

		String retval;

		switch (format) {
		// Single units
		case 0:
			// Every field goes through %02d, which pads to two digits but never truncates: 5 gives
			// "05", 123 ms gives "123", and the year prints in full.
			retval = String.format("%02d",calendar.get(Calendar.HOUR_OF_DAY));
			break;
		case 1:
			retval = String.format("%02d",calendar.get(Calendar.MINUTE));
			break;
		case 2:
			retval = String.format("%02d",calendar.get(Calendar.SECOND));
			break;
		case 3:
			retval = String.format("%02d",calendar.get(Calendar.MILLISECOND));
			break;
		// Double units
		case 4:
			retval = String.format("%02d",calendar.get(Calendar.MINUTE))
					+ ":"
					+ String.format("%02d",calendar.get(Calendar.SECOND));
			break;
		case 5:
			// Milliseconds also use %02d, so 7 ms shows as "07" and 250 ms as "250".
			retval = String.format("%02d",calendar.get(Calendar.MINUTE))
					+ ":"
					+ String.format("%02d",calendar.get(Calendar.SECOND))
					+ "."
					+ String.format("%02d",calendar.get(Calendar.MILLISECOND));
			break;
		case 6:
			retval = String.format("%02d",calendar.get(Calendar.HOUR_OF_DAY))
					+ ":"
					+ String.format("%02d",calendar.get(Calendar.MINUTE));
			break;
		case 7:
			retval = String.format("%02d",calendar.get(Calendar.HOUR_OF_DAY))
					+ ":"
					+ String.format("%02d",calendar.get(Calendar.MINUTE))
					+ ":"
					+ String.format("%02d",calendar.get(Calendar.SECOND));

			break;
		case 8:
			retval = String.format("%02d",calendar.get(Calendar.HOUR_OF_DAY))
					+ ":"
					+ String.format("%02d",calendar.get(Calendar.MINUTE))
					+ ":"
					+ String.format("%02d",calendar.get(Calendar.SECOND))
					+ "."
					+ String.format("%02d",calendar.get(Calendar.MILLISECOND));
			break;
		case 9:
			// Calendar.MONTH is zero-based, hence the +1; month index 2 prints "03", giving year,
			// month, day, "_", hour and minute with no separators.
			retval = String.format("%02d",calendar.get(Calendar.YEAR))
					+ String.format("%02d",(calendar.get(Calendar.MONTH) + 1))
					+ String.format("%02d",calendar.get(Calendar.DAY_OF_MONTH))
					+ "_"
					+ String.format("%02d",calendar.get(Calendar.HOUR_OF_DAY))
					+ String.format("%02d",calendar.get(Calendar.MINUTE));
			break;
		case 10:
			retval = String.format("%02d",calendar.get(Calendar.YEAR))
					+ "_"
					+ String.format("%02d",(calendar.get(Calendar.MONTH) + 1))
					+ "_"
					+ String.format("%02d",calendar.get(Calendar.DAY_OF_MONTH))
					+ "_"
					+ String.format("%02d",calendar.get(Calendar.HOUR_OF_DAY))
					+ "_"
					+ String.format("%02d",calendar.get(Calendar.MINUTE));
			break;
		case 11:
			retval = String.format("%02d",calendar.get(Calendar.YEAR))
					+ "-"
					+ String.format("%02d",(calendar.get(Calendar.MONTH) + 1))
					+ "-"
					+ String.format("%02d",calendar.get(Calendar.DAY_OF_MONTH))
					+ ":"
					+ String.format("%02d",calendar.get(Calendar.HOUR_OF_DAY))
					+ ":"
					+ String.format("%02d",calendar.get(Calendar.MINUTE));
			break;
		default:
			// Any unlisted format code falls back to the same HH:mm:ss output as code 7.
			retval = String.format("%02d",calendar.get(Calendar.HOUR_OF_DAY))
					+ ":"
					+ String.format("%02d",calendar.get(Calendar.MINUTE))
					+ ":"
					+ String.format("%02d",calendar.get(Calendar.SECOND));
			break;
		}

		return retval;
	}

	/**
	 * Describe the patient in simple terms
	 */

	public String describeAgeSex(Resources resources) {
		// Uses the same prefix as describePatient but ends with ", " so the caller can append more
		// text.
		String retval;
		String genderSymbol;
		String ageNumber;
		genderSymbol = patient.isMale() ? maleSymbol.toString() + " "
				: femaleSymbol.toString() + " ";

		ageNumber = (patient.getAgeUnit() == 3) ? "" : String.valueOf(patient
				.getAgeValue())
				+ " ";
		retval = genderSymbol + resources.getString(R.string.age) + ": "
				+ ageNumber + getAgeUnitLabel(patient.getAgeUnit(),resources) + ", ";
		return retval;
	}

	/**
	 * Sort a map by values
	 */

	public Map<Integer, String> sortByValue(Map<Integer, String> unsorted,
			final boolean ascending) {
		// Copies the entries into a list, sorts them by their string values in case-sensitive
		// natural order (reversed when descending) and rebuilds a LinkedHashMap that keeps that
		// order. The sort is stable, so equal values keep the input map's order; {1:"b",2:"a"}
		// ascending gives {2:"a",1:"b"}. A null value throws NullPointerException.
		List<Map.Entry<Integer, String>> castList = new LinkedList<Entry<Integer, String>>(
				unsorted.entrySet());

		Collections.sort(castList, new Comparator<Object>() {
			public int compare(Object firstItem, Object secondItem) {
				Map.Entry<Integer, String> firstMap = (Map.Entry<Integer, String>) firstItem;
				Map.Entry<Integer, String> secondMap = (Map.Entry<Integer, String>) secondItem;
				return ascending ? firstMap.getValue().compareTo(
						secondMap.getValue()) : secondMap.getValue().compareTo(
						firstMap.getValue());
			}
		});

		Map<Integer, String> sorted = new LinkedHashMap<Integer, String>();
		for (Iterator<Entry<Integer, String>> it = castList.iterator(); it
				.hasNext();) {
			Map.Entry<Integer, String> elem = it.next();
			sorted.put(elem.getKey(), elem.getValue());
		}

		return sorted;
	}

	public void showHint(Activity activity, String message) {
		// The localized hint label is joined to the message with no separator, so any spacing must
		// come from the resource string.
		String prefix = resources.getString(R.string.hint);
		Toast.makeText(activity, prefix + message, Toast.LENGTH_SHORT).show();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void saveCategory(Category category, boolean keepStoredValues) {
		// The target list is the active id read from prefs at call time, not the list the category
		// was loaded from.
		getDbHelper().replaceCategory(category, getActiveListId(), keepStoredValues,
				null);

	}

	public void logException(String tag, String description, Exception exception) {
		// Logs nothing outside demo mode; otherwise it writes two debug lines, one with toString()
		// and one with getMessage().
		if (demoMode) {
			Log.d(tag, "!AneIV!-Exception!:" + description
					+ ":Exception.string:" + exception.toString());
			Log.d(tag, "!AneIV!-Exception!:" + description
					+ ":Exception.message:" + exception.getMessage());
		}
	}

	public void showDialog(String title, String content, boolean fullScreen,
			boolean showDisclaimer) {
		// context has to be set
		Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.showdialog);

		// Size is the window's current attributes with full-screen or wrap-content width and
		// height, depending on fullScreen.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.alpha = 0.0f;
		lp.copyFrom(dialog.getWindow().getAttributes());
		if (fullScreen) {
			lp.width = WindowManager.LayoutParams.FILL_PARENT;
			lp.height = WindowManager.LayoutParams.FILL_PARENT;
		} else {
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		}

		// Show the disclaimers, if needed

		LinearLayout layout = (LinearLayout) dialog
				.findViewById(R.id.disclaimer_container);
		if (!showDisclaimer) {
			layout.setVisibility(View.GONE);
		} else {
			layout.setVisibility(View.VISIBLE);
		}

		// Set dialog parameters

		dialog.getWindow().setAttributes(lp);
		dialog.setCancelable(true);
		// The window title is always the app name plus version, whatever title is passed in.
		dialog.setTitle(resources.getString(R.string.app_name) + " "
				+ getVersionName());

		// An empty title removes every view inside the titles container.
		if (title.equals("")) {
			LinearLayout titles = (LinearLayout) dialog.findViewById(R.id.titles);
			titles.removeAllViews();
		} else {
			((TextView) dialog.findViewById(R.id.showdialog_title)).setText(title);
		}
		((TextView) dialog.findViewById(R.id.showdialog_title)).setText(title);

		TextView helpView = (TextView) dialog
				.findViewById(R.id.showdialog_scrollview);
		// content is parsed as HTML, and LinkMovementMethod makes its links clickable.
		helpView.setText(Html.fromHtml(content));
		helpView.setMovementMethod(LinkMovementMethod.getInstance());

		dialog.show();
	}

	public void setDemoMode(boolean demoMode) {
		this.demoMode = demoMode;
	}

	/**
	 * Clears the old map first, which also empties it for anyone still holding it, then replaces
	 * it with the database result. Returns false only when the database returns null, after which
	 * getCategoryById returns null for every id.
	 */
	public boolean loadCategories(int listId) {
		try {
			if (categoryMap == null) {
				categoryMap = new HashMap<Integer, Category>();
			}
			categoryMap.clear();
		} catch (NullPointerException e) {
			logException("GlobalVars", "loadCatList NPE 1", e);
			categoryMap = new HashMap<Integer, Category>();
		}
		categoryMap = dbHelper.getCategories(listId);

		if (categoryMap != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clears the current list and then replaces it with the database result. On SQLiteException
	 * the cleared old list stays in place, so the method still returns true with no medications;
	 * false comes only from a null database result.
	 */
	public boolean loadMedications(String activeListId, Resources resources) {
		try {
			if (medications == null) {
				medications = new ArrayList<Medication>();
			}
			medications.clear();
		} catch (NullPointerException e) {
			logException("GlobalVars", "loadMedList NPE 1", e);
			medications = new ArrayList<Medication>();
		}

		try {
			medications = dbHelper.getMedications(activeListId, resources);
		} catch (SQLiteException e) {
			logException("GlobalVars", "loadMedList SQLE 1", e);
			medications.clear();
		}

		if (medications != null) {
			return true;
		} else {
			return false;
		}
	}

	public SharedPreferences getPrefs() {
		return prefs;
	}

	/**
	 * Format the current date as a key, always prefixed by the year
	 */

	public String formatDateKey(int format, long dateDiff) {
		// The year is always prefixed, so formats 4, 5 and unknown codes return the year alone;
		// format 1 at month index 0, day 9 gives the year followed by "0109".
		String retval = "";

		Calendar calendar = Calendar.getInstance();
		if (dateDiff == 0) {
			calendar.getTimeInMillis();
		}

		switch (format) {
		case 0:
			retval = String.format("%02d",calendar.get(Calendar.MONTH) + 1)
					+ String.format("%02d",calendar.get(Calendar.DAY_OF_MONTH))
					+ String.format("%02d",calendar.get(Calendar.HOUR_OF_DAY))
					+ String.format("%02d",calendar.get(Calendar.SECOND));
			break;
		case 1:
			retval = String.format("%02d",calendar.get(Calendar.MONTH) + 1)
					+ String.format("%02d",calendar.get(Calendar.DAY_OF_MONTH));
			break;
		case 2:
			retval = String.format("%02d",calendar.get(Calendar.MONTH) + 1);
			break;
		case 3:
			// Day of year is padded to three digits so keys sort as text, e.g. day 45 becomes
			// "045".
			retval = String.format("%03d",calendar.get(Calendar.DAY_OF_YEAR));
			break;
		case 5:
			retval = "";
			break;
		case 6:
			retval = "-"
					+ String.format("%02d",calendar.get(Calendar.MONTH) + 1)
					+ "-"
					+ String.format("%02d",calendar.get(Calendar.DAY_OF_MONTH))
					+ " "
					+ String.format("%02d",calendar.get(Calendar.HOUR_OF_DAY))
					+ ":"
					+ String.format("%02d",calendar.get(Calendar.MINUTE))
					+ ":"
					+ String.format("%02d",calendar.get(Calendar.SECOND));
			break;
		default:
			break;
		}
		// Always return the year
		retval = String.valueOf(calendar.get(Calendar.YEAR)) + retval;

		return retval;
	}

	public HashMap<Integer, Category> fetchCategoryMap(int activeListId) {
		// Returns a freshly loaded map and leaves categoryMap untouched.
		return dbHelper.getCategories(activeListId);
	}

	public void prepareMedication(Medication medication) {
		medication.refreshUnits();
	}

	public void logDebug(String tag, String message) {
		// Same demo-mode gate as logException, with a fixed prefix added so these lines can be
		// filtered.
		if (demoMode == true) {
			Log.d(tag, "!AneIV!:" + message);
		}
	}

	public SharedPreferences.Editor getPrefsEditor() {
		return prefsEditor;
	}

	public Category getCategoryById(int catId) {
		// Returns null both when no map is loaded and when the id is absent.
		if (categoryMap != null) {
			return categoryMap.get(catId);
		} else {
			return null;
		}
	}

	public void saveMedication(Medication medication) {
		// Saves into the medication's own list id, unlike saveCategory, which uses the active
		// list.
		getDbHelper().replaceMedication(medication, medication.getListId(),
				false, null);
	}

	public SharedPreferences getDefaultPrefs() {
		return defaultPrefs;
	}

	public Medication loadBuiltInMedication(int medicationId) {
		// Always reads from list 100, the same id getActiveListId falls back to.
		return getDbHelper().getMedication(medicationId, 100, resources, null);
	}

	public Patient getPatient() {
		return patient;
	}

	/**
	 * Filter 0 and 3 both keep non-infusions, 1 keeps infusions, 99 favorites and 100 everything;
	 * any other value gives an empty list. The result is sorted by name, and medications must not
	 * be null.
	 */
	public ArrayList<Medication> filterMedications(int filter) {
		ArrayList<Medication> retval = new ArrayList<Medication>();
		for (int i = 0; i < medications.size(); i++) {
			Medication medication = medications.get(i);
			switch (filter) {
			case 0:
			case 3:
				if (medication.isInfusion() == false) {
					retval.add(medication);
				}
				break;
			case 1:
				if (medication.isInfusion() == true) {
					retval.add(medication);
				}
				break;
			case 99:
				if (medication.isFavorite()) {
					retval.add(medication);
				}
				break;
			case 100:
				retval.add(medication);
				break;
			default:
				// Don't do anything
				break;
			}
		}
		// Sort by title
		Collections.sort(retval, new TitleComparator());

		return retval;
	}

	/**
	 * Casts every element to ContactHolder, so each sorted item must be one; names compare
	 * case-sensitively through String.compareTo.
	 */
	private class TitleComparator implements Comparator<Object> {
		public int compare(Object left, Object right) {
			return compareTitles((ContactHolder) left, (ContactHolder) right);
		}

		public int compareTitles(ContactHolder left, ContactHolder right) {
			return left.getName().compareTo(right.getName());
		}
	}

	/**
	 * Fetch a single record
	 */

	public ListInfo loadRecord(int listId) {
		return dbHelper.getList(listId);
	}

	public NumberFormat getNumberFormat() {
		return numberFormat;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public ArrayList<Medication> getMedicationsByEmergencyCategory(int emergencyCategory) {
		ArrayList<Medication> retval = new ArrayList<Medication>();
		// Category 0 always returns an empty list rather than the medications that carry category
		// 0.
		if (emergencyCategory != 0) {
			for (Medication medication : medications) {
				if (medication.getEmergencyCategory() == emergencyCategory) {
					retval.add(medication);
				}
			}
		}
		return retval;
	}

	public String getVersionName() {
		return versionName;
	}

	/**
	 * Setting the minimum and maximum to the same count fixes the decimals: with 2, 1.5 prints
	 * "1.50" and 1.234 prints "1.23".
	 */
	public void setNumDigits(int numDigits) {
		numberFormat.setMaximumFractionDigits(numDigits);
		numberFormat.setMinimumFractionDigits(numDigits);
	}

	public MedicationDatabase getDbHelper() {
		return dbHelper;
	}

	public void importMedicationList(int listId) {
		String src;
		String demoParameter = "";
		// List id 1 is requested from the server as 100.
		if (listId == 1) {
			listId = 100;
		}

		if (isDemoMode()) {
			demoParameter = "&demo=YES";
		}
		// Builds a query with the list id, the version code and, in demo mode, a demo flag,
		// against one of two fixed hosts chosen by demo mode; list 1 with version code 7 outside
		// demo mode asks for list=100&ver=7.
		src = (!isDemoMode()) ? "https://medlists.example/getxml/getxml.php?list="
				+ listId + "&ver=" + getVersionCode() + demoParameter
				: "https://203.0.113.10/medications/getxml.php?list="
						+ listId + "&ver=" + getVersionCode() + demoParameter;
		// A list server set in the settings (a base address such as http://127.0.0.1:8080/) takes
		// the place of the fixed addresses
		String listServer = getDefaultPrefs().getString("settings_list_server", "");
		if (listServer.length() > 0) {
			// Everything before "getxml.php" is swapped for the configured base, so that setting
			// must end with the path separator.
			src = listServer + src.substring(src.indexOf("getxml.php"));
		}

		// The task receives this object, the URL and the context and may replace built-in entries;
		// the recalc flag is set right after execute so the next reloadMedicationsIfNeeded reloads
		// the list.
		ListImportTask importTask = new ListImportTask();
		importTask.setGlobalVars(this);
		importTask.setSourceUrl(src);
		importTask.setContext(getContext());
		importTask.setUpdateWithBuiltIn(true);
		importTask.setAllowBuiltIn(true);
		importTask.execute("ImportDB");

		getPrefsEditor().putBoolean("options_recalcMeds", true).commit();
	}

	public ArrayList<Medication> getFavoriteMedications() {
		ArrayList<Medication> retval = new ArrayList<Medication>();
		for (Medication medication : medications) {
			if (medication.isFavorite()) {
				retval.add(medication);
			}
		}
		return retval;
	}

	public ArrayList<Medication> getMedications() {
		return medications;
	}

	public ArrayList<Medication> getInfusionMedications() {
		ArrayList<Medication> retval = new ArrayList<Medication>();
		for (Medication medication : medications) {
			if (medication.isInfusion()) {
				retval.add(medication);
			}
		}
		return retval;
	}
	
	/**
	 * Patients under 11 years pick total or estimated weight from one pref, adults pick total,
	 * ideal, adjusted or lean body weight from another. An unknown pref value stores 0 with an
	 * empty label.
	 */
	public void updateAirwayWeight() {
		double airwayWeight = 0;
		String weightLabel = "";
		if (patient.getAgeYears() < 11) {
			switch (getPrefs().getInt("pref_airway_preferedChildrensetPatietndataWeight", 0)) {
			case 0:
				airwayWeight = patient.getWeightKg();
				weightLabel = resources.getString(R.string.tbw);
				break;
			case 1:
				airwayWeight = patient.getEstimatedWeight();
				weightLabel = resources.getString(R.string.estweight);
				break;
			default:
				// Stay empty
				break;
			}
		} else {
			switch (getPrefs().getInt("pref_airway_preferedAdultWeight", 0)) {
			case 0:
				airwayWeight = patient.getWeightKg();
				weightLabel = resources.getString(R.string.tbw);
				break;
			case 1:
				airwayWeight = patient.getIdealWeight();
				weightLabel = resources.getString(R.string.ibw);
				break;
			case 2:
				airwayWeight = patient.getAdjustedWeight();
				weightLabel = resources.getString(R.string.adw);
				break;
			case 3:
				airwayWeight = patient.getLeanBodyWeight();
				weightLabel = resources.getString(R.string.lbw);
				break;
			default:
				// Stay empty
				break;
			}
		}
		// Set weight!

		patient.setAirwayWeight(airwayWeight,weightLabel);

	}
	
	/**
	 * Same scheme as updateAirwayWeight but with its own preference keys, and the result is stored
	 * as the OR weight.
	 */
	public void updateOrWeight() {
		double orWeight = 0;
		String weightLabel = "";
		if (patient.getAgeYears() < 11) {
			// Children
			switch (getPrefs().getInt("pref_or_preferedChildrensetPatietndataWeight", 0)) {
			case 0:
				orWeight = patient.getWeightKg();
				weightLabel = resources.getString(R.string.tbw);
				break;
			case 1:
				orWeight = patient.getEstimatedWeight();
				weightLabel = resources.getString(R.string.estweight);
				break;
			default:
				// Stay empty
				break;
			}
		} else {
			// Adults
			switch (getPrefs().getInt("pref_or_preferedAdultWeight", 0)) {
			case 0:
				orWeight = patient.getWeightKg();
				weightLabel = resources.getString(R.string.tbw);
				break;
			case 1:
				orWeight = patient.getIdealWeight();
				weightLabel = resources.getString(R.string.ibw);
				break;
			case 2:
				orWeight = patient.getAdjustedWeight();
				weightLabel = resources.getString(R.string.adw);
				break;
			case 3:
				orWeight = patient.getLeanBodyWeight();
				weightLabel = resources.getString(R.string.lbw);
				break;
			default:
				// Stay empty
				break;
			}
		}
		// SEt weight!
		patient.setOrWeight(orWeight,weightLabel);
		
	}

	public String getCurrentTimestamp() {
		// Epoch milliseconds as a decimal string.
		return String.valueOf(System.currentTimeMillis());
	}
	
	public Resources getAppResources() {
		return resources;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		resources = getResources();

		if (resources == null) {
			logDebug("GlobalVars", "getResources() = null!!");
		}

		// This second lookup always overwrites the first, so resources ends up as the application
		// context's.
		resources = getApplicationContext().getResources();

		if (resources == null) {
			logDebug("GlobalVars","getApplicationContext().getResources() = null!!");
		}

		medications = new ArrayList<Medication>();
		categoryMap = new HashMap<Integer, Category>();

		// Build MedicationDatabase
		dbHelper = new MedicationDatabase(this);

		// Build preferrence stuff
		
		prefs = getSharedPreferences("AneIvPrefs", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		defaultPrefsEditor = defaultPrefs.edit();

		// The package name is fixed here, stored in prefs and used for the version lookup.
		String packageName = "com.obvozo.aneiv.ng.lite";
		
		
		prefsEditor.putString("settings_packageName",packageName).commit();

		// Set version name

		try {
			PackageInfo settingsInfo = getPackageManager().getPackageInfo(
					packageName, 0);
			versionCode = settingsInfo.versionCode;
			versionName = settingsInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On a failed lookup versionName stays null, and that null is what gets stored as the
			// version string below.
			logException("GlobalVars", "onCreate()", e);
		}
		
		prefsEditor.putString("settings_versionString", versionName).commit();

		// Build the patient from the stored preferences
		try {
			// Stored values are used with defaults of age 55, height 165 and weight 60; if any key
			// holds another type, the ClassCastException falls back to the no-argument Patient.
			patient = new Patient(prefs.getBoolean("pref_sex", false),
					prefs.getInt("pref_age", 55), prefs.getInt(
							"pref_ageType", 0), (double) prefs.getFloat(
							"pref_height", (float) 165.0),
					prefs.getInt("pref_heightType", 0), (double) prefs
							.getFloat("pref_weight", (float) 60.0),
					prefs.getInt("pref_weightType", 0), resources);
		} catch (ClassCastException e) {
			patient = new Patient();
		}

		// Format numbers

		numberFormat = NumberFormat.getInstance();
		numberFormat.setGroupingUsed(false);

		try {
			// The digit count is stored as a string with default "2"; a ClassCastException falls
			// back to 2 and shows a toast.
			setNumDigits(Integer.valueOf(defaultPrefs.getString("settings_num_digits", "2")));
		} catch (ClassCastException e) {
			setNumDigits(2);
			Toast.makeText(
					this,
					"NumberFormat error. Digits set to 2",
					Toast.LENGTH_SHORT)
					.show();
		}
	}

	public Long getCurrentTime() {
		return Long.valueOf(System.currentTimeMillis());
	}

	public boolean isDemoMode() {
		return demoMode;
	}

	public void installBuiltInMedications() {

		InputStream meds;

		// The built-in list is read from a raw resource stream rather than downloaded.
		meds = getResources().openRawResource(R.raw.meds);

		ListImportTask toolTask = new ListImportTask();

		toolTask.setGlobalVars(this);
		toolTask.setContext(context);
		toolTask.setInputStream(meds);
		toolTask.setAllowBuiltIn(true);

		toolTask.execute("ImportDB - BuiltIn!");

		try {
			// get() blocks the caller until the import finishes; failures are only logged, and the
			// recalc flag below is set either way.
			toolTask.get();
		} catch (ExecutionException e) {
			logException("GlobalVars", "installBuiltIn", e);
		} catch (InterruptedException e) {
			logException("GlobalVars", "installBuiltIn", e);
		}

		getPrefsEditor().putBoolean("options_recalcMeds", true).commit();

	}

	public int getActiveListId() {

		int activeListId;
		try {
			// The id is stored as a string under "activeListID"; a missing value means 100, and a
			// non-numeric one is logged and also gives 100.
			activeListId = Integer.valueOf(getPrefs().getString(
					"activeListID", "100"));
		} catch (NumberFormatException e) {
			logException("GlobalVars", "getActiveListId set to 100", e);
			activeListId = 100;
		}

		return activeListId;
	}
	
	public void reloadMedicationsIfNeeded() {
	
		// Reloads when flagged, when the list is null or when it is empty; medications load first,
		// then categories, and the flag is cleared only after both.
		if (getPrefs().getBoolean("options_recalcMeds", false) || medications == null || medications.size() == 0) {
			logDebug("GlobalVars", "Loading med.list!");
			loadMedications(String.valueOf(getActiveListId()),resources);
			loadCategories(getActiveListId());
			getPrefsEditor().putBoolean("options_recalcMeds", false).commit();
		}
	}

	public String getCurrentDateTime() {
		// Format 10 joins year, month, day, hour and minute with underscores, so the result can go
		// into file names.
		return formatTime(10, getCurrentTime());
	}
}
