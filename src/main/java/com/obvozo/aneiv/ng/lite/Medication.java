/*
 * Holds one medication row read from an Android Cursor, together with unit labels and conversion
 * factors derived from its type codes through Resources. The Cursor constructor copies columns
 * into fields, splits "@"-separated description and reference text into lists, and runs
 * computeUnits to fill the derived unit fields. Dose limits stay as "#"-separated strings with one
 * field per patient group; the age-based getters pick a field through classifyPatientGroup, which
 * also writes patientGroupLabel as shared state. Setters for display, medType, medConcType or
 * route do not recompute anything, so the derived fields change only when refreshUnits runs
 * afterwards. Route 1 switches the unit labels and conversion factor to the set derived from the
 * display code.
 */
package com.obvozo.aneiv.ng.lite;

import android.content.res.Resources;
import android.database.Cursor;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Serves as a ContactHolder whose name and contact are both the medication name.
 */
public class Medication implements ContactHolder {
	/* data members */
	private int medId;
	/**
	 * Starts at 0 and is overwritten by the Cursor constructor; the dummy constructor leaves it at
	 * 0.
	 */
	private int listId = 0;
	private int catId;
	private String medName;
	private double medConc;
	/**
	 * Codes 0 to 3 map to g, mg, mcg and ng in computeUnits; any other code leaves concUnit
	 * unchanged.
	 */
	private int medConcType;
	private int showInList;
	/* dose values per patient group (adult, children, infant, premature),
	 * separated by "#"
	 */
	private String minArray;
	private String maxArray;
	private String stepArray;
	private String maxTotalArray;
	private String maxTotalArrayUnit;
	/**
	 * computeUnits handles codes 0 to 5 and 13; its difference from medConcType selects factorF.
	 */
	private int medType;
	/**
	 * Codes 0 to 4 are named by getRouteName; code 1 selects the display-based labels and factorI.
	 */
	private int route;
	/**
	 * Selects the time factor, rate and dose units, the display labels, and through its difference
	 * from medConcType, factorI.
	 */
	private int display;
	private boolean descriptionsPresent;
	private ArrayList<String> descriptions = new ArrayList<String>();
	private String descriptionsText;
	private boolean referencesPresent;
	private ArrayList<String> references = new ArrayList<String>();
	private String referencesText;
	/**
	 * Keeps the raw column text, which the list setters do not update.
	 */
	private String referenceString;
	private String created;
	private String updated;
	private String comment;
	
	/* weight to dose by (index of Patient.buildWeightResult): adults; children; infants; premature
	 */
	private int[] weightTypes = new int[4];
	private int favorite;
	private int infusion;
	private double infRate;
	
	private int showBolusDoses;
	/**
	 * Five ";"-separated numbers, sorted by normalizeDoses whenever they are set or read.
	 */
	private String bolusDoses;
	/**
	 * The original* fields are stored apart from the editable values; setArrayField writes one set
	 * or the other.
	 */
	private String originalName;
	private double originalConc;
	private int originalConcType;
	private String originalMin;
	private String originalMax;
	private String originalStep;
	private String originalMaxDose;
	private String originalMaxDoseUnit;
	private int originalType;
	private int originalDisplay;
	/**
	 * Only the value 1 counts as an available update.
	 */
	private int updateAvailable;
	private int drugUpdated;
	private String bolusDrugDoses;
	private int versionNumber;
	private int emergencyCategory;
	
	/* derived data	 */
	private String numeratorUnit;
	private String denominatorUnit;
	private String concUnit;
	private String displayNumerator;
	private String displayDenominator;
	/**
	 * Chosen from medType minus medConcType; returned by getConversionFactor when the route is not
	 * 1.
	 */
	private double factorF;
	/**
	 * Chosen from display minus medConcType; returned by getConversionFactor when the route is 1.
	 */
	private double factorI;
	/**
	 * 60 for the per-minute display codes and 1 for all others.
	 */
	private int timeFactor;
	private String timeUnit = "";
	private String doseUnit;
	private String rateUnit;
	/**
	 * Keys -1 to 3 get labels in both constructors.
	 */
	private SparseArray<String> unitLabels = null;
	/**
	 * Written by classifyPatientGroup on each call and read by getPatientGroupLabel.
	 */
	private String patientGroupLabel;
	private Resources resources;
	
	public Medication(Cursor c, Resources resources) {
		if (unitLabels == null) unitLabels = new SparseArray<String>();
		else unitLabels.clear();
		this.resources = resources;
		this.medId = c.getInt(c.getColumnIndex("medId"));
		this.catId = c.getInt(c.getColumnIndex("catId"));
		this.listId = c.getInt(c.getColumnIndex("listId"));
		this.medName = c.getString(c.getColumnIndex("medName"));
		this.medConc = c.getDouble(c.getColumnIndex("medConc"));
		this.medConcType = c.getInt(c.getColumnIndex("medConctype"));
		this.minArray = c.getString(c.getColumnIndex("minArray"));
		this.maxArray = c.getString(c.getColumnIndex("maxArray"));
		this.stepArray = c.getString(c.getColumnIndex("stepArray"));
		this.maxTotalArray = c.getString(c.getColumnIndex("maxTotalArray"));
		this.maxTotalArrayUnit = c.getString(c.getColumnIndex("maxTotalArrayUnit"));
		this.medType = c.getInt(c.getColumnIndex("medType"));
		this.route = c.getInt(c.getColumnIndex("medRoute"));
		this.display = c.getInt(c.getColumnIndex("medDisplay"));
		descriptions = new ArrayList<String>();
		// String.split returns one empty element for an empty column, which is not counted as
		// present.
		descriptions.addAll(Arrays.asList(c.getString(c.getColumnIndex("medDescriptions")).split("@")));
		// Only the first element is checked, so "@x" splits into an empty first element and counts
		// as absent.
		if (descriptions.size() > 0 && !descriptions.get(0).isEmpty()) descriptionsPresent= true;
		else descriptionsPresent = false;
		// Both the raw text and its split list are kept from the same column.
		referenceString = c.getString(c.getColumnIndex("medReferences"));
		references = new ArrayList<String>();
		references.addAll(Arrays.asList(c.getString(c.getColumnIndex("medReferences")).split("@")));
		if (references.size() > 0 && !references.get(0).isEmpty()) referencesPresent= true;
		else referencesPresent = false;
		this.created = c.getString(c.getColumnIndex("medCreated"));
		this.updated = c.getString(c.getColumnIndex("medUpdated"));
		
		// units
		
		unitLabels.append(-1, resources.getString(R.string.kg));
		unitLabels.append(0, resources.getString(R.string.g));
		unitLabels.append(1, resources.getString(R.string.mg));
		unitLabels.append(2, resources.getString(R.string.mcg));
		unitLabels.append(3, resources.getString(R.string.ng));
		
		// computeUnits needs resources, display, medType and medConcType, all set above;
		// refreshUnits at the end runs it again with the same inputs.
		computeUnits();
		// A read that throws either exception leaves the weight type at 0. Order is adults,
		// children, infants, premature.
		try {
			this.weightTypes[0] = c.getInt(c.getColumnIndex("weightToUseAdult"));
		} catch (NumberFormatException | IllegalStateException e) {
			// defaults:
			this.weightTypes[0] = 0;
		}
		try {
			this.weightTypes[1] = c.getInt(c.getColumnIndex("weightToUseChildren"));
		} catch (NumberFormatException | IllegalStateException e) {
			this.weightTypes[1] = 0;
		}
		try {
			this.weightTypes[2] = c.getInt(c.getColumnIndex("weightToUseInfant"));
		} catch (NumberFormatException | IllegalStateException e) {
			this.weightTypes[2] = 0;
		}
		// weightToUsePremature default to 0
		try {
			this.weightTypes[3] = c.getInt(c.getColumnIndex("weightToUsePremature"));
		} catch (NumberFormatException | IllegalStateException e) {
			this.weightTypes[3] = 0;
		}
		this.comment = c.getString(c.getColumnIndex("userComment"));
		this.favorite = c.getInt(c.getColumnIndex("drugIsFavorite"));
		this.infusion = c.getInt(c.getColumnIndex("drugIsInfusion"));
		// Read as a float and widened, so the rate carries only float precision.
		this.infRate = c.getFloat(c.getColumnIndex("drugInfRate"));
		this.showBolusDoses = c.getInt(c.getColumnIndex("drugShowBolusDoses"));
		this.bolusDoses = c.getString(c.getColumnIndex("drugBolusDoses"));
		try {
			// If reading this column throws IllegalStateException, the current name stands in as
			// the original.
			this.originalName = c.getString(c.getColumnIndex("drugOriginalMedName"));
		} catch (IllegalStateException e) {
			this.originalName = this.medName;
		}
		this.originalConc = c.getDouble(c.getColumnIndex("drugOriginalConc"));
		this.originalConcType = c.getInt(c.getColumnIndex("drugOriginalConcType"));
		this.originalMin = c.getString(c.getColumnIndex("OriginalMin"));
		this.originalMax = c.getString(c.getColumnIndex("OriginalMax"));
		this.originalStep = c.getString(c.getColumnIndex("OriginalStep"));
		this.originalMaxDose = c.getString(c.getColumnIndex("drugOriginalMaxDose"));
		this.originalMaxDoseUnit = c.getString(c.getColumnIndex("drugOriginalMaxDoseUnit"));
		this.originalType = c.getInt(c.getColumnIndex("drugOriginalType"));
		this.originalDisplay = c.getInt(c.getColumnIndex("drugOriginalDisplay"));
		this.updateAvailable = c.getInt(c.getColumnIndex("drugUpdateAvailable"));
		this.drugUpdated = c.getInt(c.getColumnIndex("drugUpdated"));
		this.bolusDrugDoses = c.getString(c.getColumnIndex("aneivBolusDrugDoses"));
		this.versionNumber = c.getInt(c.getColumnIndex("drugVersionNumber"));
		this.emergencyCategory = c.getInt(c.getColumnIndex("drugEmergencyCategory"));
		try {
			// Unlike the weight types, a failed read here defaults to 1.
			this.showInList = c.getInt(c.getColumnIndex("drugShowInList"));
		} catch(NumberFormatException | IllegalStateException e) {
			this.showInList = 1;
		}
		refreshUnits();
	}

	/**
	 * Sorts the first five ";"-separated values ascending and rejoins them with a trailing ";".
	 * Example: "5;1;x;3;2" becomes "0.0;1.0;2.0;3.0;5.0;". Non-numeric fields become 0.0, fields
	 * after the fifth are dropped, and input with fewer than five fields throws at the array read
	 * because only NumberFormatException is caught.
	 */
	private String normalizeDoses(String s) {
		Double[] d = new Double[5];
		String[] t = s.split(";");
		String r = "";
		for (int i=0; i<5; i++) {
			try {
				d[i] = Double.parseDouble(t[i]);
			} catch(NumberFormatException e) {
				d[i] = 0.0;
			}
		}
		// A trailing ";" in the output adds no field when split again, so normalizing an already
		// normalized string gives the same result.
		Arrays.sort(d);
		for (int i=0; i<5; i++) r = r + d[i] + ";";
		return(r);
	}
	
	/**
	 * Appends each element followed by the separator, then cuts the last character. Example:
	 * ["a","b"] with "@" gives "a@b". Cutting one character fits the one-character "@" that both
	 * callers pass. An empty list, or a single empty element, yields "NA".
	 */
	private String joinList(ArrayList<String> l, String sep) {
		String r = "";
		for (String s : l) r = r + s + sep;
		if (r != null && r.length() > 0) r = r.substring(0, r.length() - 1);
		if (r.length() == 0) r = "NA";
		return(r);
	}
	
	/** 
	 * Derives unit labels and conversion factors from display type,
	 * med type and concentration type.
	 */
	
	private void computeUnits() {
		// Per-minute codes 2, 3, 6 and 8 set a time factor of 60; any code not listed gets the
		// "??" and "NA>3" placeholders with factor 1.
		switch (this.display) {
		case 0: // bolus
			this.timeFactor = 1;
			this.timeUnit = "";
			this.rateUnit = "(bolus)";
			this.doseUnit = "(bolus)";
			break;
		case 1: // 1 mg/kg/h
			this.timeFactor = 1;
			this.timeUnit = "h";
			this.rateUnit = resources.getString(R.string.mgkgh);
			this.doseUnit = resources.getString(R.string.mg	);
			break;
		case 2: // 1 mcg/kg/m
			this.timeFactor = 60;
			this.timeUnit	 = "m";
			this.rateUnit = resources.getString(R.string.mcgkgm);
			this.doseUnit = resources.getString(R.string.mcg);
			break;		
		case 3: // 1 ng/kg/m
			this.timeFactor = 60;
			this.timeUnit = "m";
			this.rateUnit = resources.getString(R.string.ngkgm);
			this.doseUnit = resources.getString(R.string.ng);
			break;		
			
		case 4: // U/kg/h
			this.timeFactor = 1;
			this.timeUnit = "h";
			this.rateUnit = "U/kg/h";
			this.doseUnit = "U";
			break;		
			
		case 5: // ml/kg/h
			this.timeFactor = 1;
			this.timeUnit = "h";
			this.rateUnit = resources.getString(R.string.mlkghour);
			this.doseUnit = resources.getString(R.string.ml);
			break;		
			
		case 6: // ml/kg/m
			this.timeFactor = 60;
			this.timeUnit = "m";
			this.rateUnit = resources.getString(R.string.mlkgminute);
			this.doseUnit = resources.getString(R.string.ml);
			break;		
		case 7: // ml/h
			this.timeFactor = 1;
			this.timeUnit = "h";
			this.rateUnit = resources.getString(R.string.mlhour);
			this.doseUnit = resources.getString(R.string.ml);
			break;		
			
		case 8: // ml/m
			this.timeFactor = 60;
			this.timeUnit = "m";
			this.rateUnit = resources.getString(R.string.mlminute);
			this.doseUnit = resources.getString(R.string.ml);
			break;		
			
		case 13: // mcg/kg/h
			this.timeFactor = 1;
			this.timeUnit = "h";
			this.rateUnit = resources.getString(R.string.mcgkgh);
			this.doseUnit = resources.getString(R.string.mcg);
			break;		
		default:
			this.timeFactor = 1;
			this.timeUnit = "??";
			this.rateUnit = "NA>3";
			this.doseUnit = "NA>3";
			break;
		}
		// A code not listed leaves both labels at their previous values, which are null on the
		// first run.
		switch(this.medType) {
		case 0: 
			this.numeratorUnit = resources.getString(R.string.g);
			this.denominatorUnit = resources.getString(R.string.kg);
			break;
		case 1:
			this.numeratorUnit = resources.getString(R.string.mg);
			this.denominatorUnit = resources.getString(R.string.g);
			break;
		case 2:
			this.numeratorUnit = resources.getString(R.string.mcg);
			this.denominatorUnit = resources.getString(R.string.mg);
			break;
		case 3:
			this.numeratorUnit = resources.getString(R.string.ng);
			this.denominatorUnit = resources.getString(R.string.mcg);
			break;
		case 4:
			this.numeratorUnit = resources.getString(R.string.units);
			this.denominatorUnit = resources.getString(R.string.units);
			break;
		case 5:
			this.numeratorUnit = resources.getString(R.string.ml);
			this.denominatorUnit = resources.getString(R.string.litre);
			break;
		case 13:
			this.numeratorUnit = resources.getString(R.string.mcg);
			this.denominatorUnit = resources.getString(R.string.mg);

			break;
		default:
			
		}
		switch (this.medConcType) {
		case 0:
			this.concUnit = resources.getString(R.string.g);
			break;
		case 1:
			this.concUnit = resources.getString(R.string.mg);
			break;
		case 2:
			this.concUnit = resources.getString(R.string.mcg);
			break;
		case 3:
			this.concUnit = resources.getString(R.string.ng);
			break;
		}
		// The factor depends on the difference of the two codes. For example, medType 2 with
		// medConcType 1 gives 1 and 1000.0, and equal codes give 1.0. Cases 10..13 take medType 13
		// as mcg; other differences, such as medType 4 with conc type 0, fall back to 1.0.
		switch(this.medType - this.medConcType) {
		case 3: this.factorF = 1000000000.0; break;
		case 2: this.factorF = 1000000.0; break;
		case 1: this.factorF = 1000.0; break;
		case 0: this.factorF = 1.0; break;
		case -1: this.factorF = 0.001; break;
		case -2: this.factorF = 0.000001; break;
		case -3: this.factorF = 0.000000001; break;
		case 13: this.factorF = 1000000.0; break;
		case 12: this.factorF = 1000.0; break;
		case 11: this.factorF = 1.0; break;
		case 10: this.factorF = 0.001; break;
		default:
			this.factorF = 1.0;
		}
		// Same label table as the medType switch above, keyed by display instead, so display 1
		// gives mg over g.
		switch(this.display) {
		case 0:
			this.displayNumerator = resources.getString(R.string.g);
			this.displayDenominator = resources.getString(R.string.kg);
			break;
		case 1:
			this.displayNumerator = resources.getString(R.string.mg);
			this.displayDenominator = resources.getString(R.string.g);
			break;
		case 2:
			this.displayNumerator = resources.getString(R.string.mcg);
			this.displayDenominator = resources.getString(R.string.mg);
			break;
		case 3:
			this.displayNumerator = resources.getString(R.string.ng);
			this.displayDenominator = resources.getString(R.string.mcg);
			break;
		case 4:
			this.displayNumerator = resources.getString(R.string.units);
			this.displayDenominator = resources.getString(R.string.units);
			break;
		case 5:
			this.displayNumerator = resources.getString(R.string.ml);
			this.displayDenominator = resources.getString(R.string.litre);
			break;
		case 13:
			this.displayNumerator = resources.getString(R.string.mcg);
			this.displayDenominator = resources.getString(R.string.mg);

			break;
		default:

		}

		// Same table as factorF, keyed by display. Example: display 2 with conc type 1 gives 1 and
		// 1000.0; display 13 with conc type 2 gives 11 and 1.0.
		switch(this.display - this.medConcType) {
		case 3: this.factorI = 1000000000.0; break;
		case 2: this.factorI = 1000000.0; break;
		case 1: this.factorI = 1000.0; break;
		case 0: this.factorI = 1.0; break;
		case -1: this.factorI = 0.001; break;
		case -2: this.factorI = 0.000001; break;
		case -3: this.factorI = 0.000000001; break;
		case 13: this.factorI = 1000000.0; break;
		case 12: this.factorI = 1000.0; break;
		case 11: this.factorI = 1.0; break;
		case 10: this.factorI = 0.001; break;			
		default:
			this.factorI = 1.0;
		}

		
	}

	/**
	 * Returns the field index into the "#"-separated arrays and sets patientGroupLabel as a side
	 * effect. A group is picked when its min, max or max total is above 0. Ages in years outside
	 * 0..10, such as 13 or -1, always give 0 with the adult label. Throws if an array has too few
	 * fields or a field is not numeric.
	 */
	private int classifyPatientGroup(int ageYears) { // 0: adult; 1: children;
													// 2: infant; 3: premature
		int r = 0;
		// Ages outside 0 to 10 match no case below and return with this adult label.
		patientGroupLabel = resources.getString(R.string.adult_char);

		switch (ageYears) {
		case 0:
			// Field 3 holds the premature doses; the appended "#0" reads a missing field 3 as 0.
			Double g1m = Double.valueOf((this.minArray + "#0")
					.split("#")[3]);
			Double g2m = Double.valueOf((this.maxArray + "#0")
					.split("#")[3]);
			Double g3m = Double.valueOf((this.maxTotalArray + "#0")
					.split("#")[3]);
			if (g1m > 0 || g2m > 0 || g3m > 0) {
				patientGroupLabel = resources
						.getString(R.string.premature_char);
				r = 3;
			} else {
				// Field 2 is read without padding, so each of the three arrays needs at least
				// three fields here.
				g1m = Double.valueOf(this.minArray
						.split("#")[2]);
				g2m = Double.valueOf(this.maxArray
						.split("#")[2]);
				g3m = Double.valueOf(this.maxTotalArray
						.split("#")[2]);
				if (g1m > 0 || g2m > 0 || g3m > 0) {
					patientGroupLabel = resources
							.getString(R.string.infant_char);
					r = 2;
				} else {
					g1m = Double.valueOf(this.minArray
							.split("#")[1]);
					g2m = Double.valueOf(this.maxArray
							.split("#")[1]);
					g3m = Double.valueOf(this.maxTotalArray
							.split("#")[1]);
					if (g1m > 0 || g2m > 0 || g3m > 0) {
						patientGroupLabel = resources
								.getString(R.string.children_char);
						r = 1;
					} else {
						patientGroupLabel = resources
								.getString(R.string.adult_char);
						r = 0;
					}
				}
			}
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			// Ages 1 to 10 check only the children field and otherwise fall back to adult.
			g1m = Double.valueOf(this.minArray
					.split("#")[1]);
			g2m = Double.valueOf(this.maxArray
					.split("#")[1]);
			g3m = Double.valueOf(this.maxTotalArray
					.split("#")[1]);
			if (g1m > 0 || g2m > 0 || g3m > 0) {
				patientGroupLabel = resources
						.getString(R.string.children_char);
				r = 1;
			} else {
				patientGroupLabel = resources
						.getString(R.string.adult_char);
				r = 0;
			}
			break;
		}
		return (r);
	}

	public String getBolusDrugDoses() {
		return(this.bolusDrugDoses);
	}
	
	public void setBolusDrugDoses(String s) {
		this.bolusDrugDoses = s;
	}
	
	public int getMedType() {
		return medType;
	}

	public void setVersionNumber(String value) {
		// Integer.valueOf throws NumberFormatException on non-numeric text; there is no fallback
		// here.
		this.versionNumber = Integer.valueOf(value);
	}
	
	public int getOriginalType() {
		return originalType;
	}

	public void setEmergencyCategory(String value) {
		this.emergencyCategory = Integer.valueOf(value);
	}

	public int getRoute() {
		return route;
	}

	public String getRouteName() {
		String r = "NA";
		// Codes outside 0 to 4 keep the "NA" result.
		switch (this.route) {
		case 0: r = resources.getString(R.string.iv); break;
		case 1: r = resources.getString(R.string.infusion); break;
		case 2: r = resources.getString(R.string.sc); break;
		case 3: r = resources.getString(R.string.im); break;
		case 4: r = resources.getString(R.string.io); break;
		}
		return(r);
	}

	public ArrayList<String> getDescriptions() {
		return descriptions;
	}

	public String getComment() {
		// A stored "0", ignoring surrounding whitespace, means no comment and yields an empty
		// string.
		return (!this.comment.trim().equals("0") ? this.comment : "");
	}

	
	public String getDescriptionsJoined() {
		// Rejoins the list with the same "@" that split it, so a list split from "a@b" gives "a@b"
		// back.
		return(joinList(this.descriptions, "@"));
	}


	public ArrayList<String> getReferences() {
		return references;
	}

	public String getReferencesJoined() {
		return(joinList(this.references, "@"));
	}
	
	public String getCreated() {
		return created;
	}

	public String getUpdated() {
		return updated;
	}

	public String getDisplayUnit() {
		
		// Route 1 uses the labels derived from display; other routes use those derived from
		// medType.
		return (this.route == 1 ? this.displayNumerator : this.numeratorUnit);
	}

	public String getDisplayDenominator() {
		return (this.route == 1 ? this.displayDenominator : this.denominatorUnit);
	}

	public double getConversionFactor() {
		// Picks the factor the same way as the unit labels, so a factor and its labels always come
		// from the same code.
		return (route == 1 ? factorI : factorF);
	}

	public int getTimeFactor() {
		return timeFactor;
	}

	public String getRateUnit() {
		return rateUnit;
	}
	
	public int getEmergencyCategory() {
		return(this.emergencyCategory);
	}

	public String getTimeUnit() {
		return timeUnit;
	}

	public boolean isFavorite() {
		return(this.favorite > 0);
	}

	public boolean isInfusion() {
		return(this.infusion > 0);
	}
	
	public double getInfRate() {
		return(infRate);
	}
	
	public boolean isShowBolusDoses() {
		return(this.showBolusDoses > 0);
	}

	public String getBolusDoses() {
		// Stores the normalized text back; repeated calls return the same string.
		this.bolusDoses = normalizeDoses(this.bolusDoses);
		return(this.bolusDoses);
	}
	
	public String getMlUnitLabel() {
		return(resources.getString(R.string.ml));
	}

	public boolean isUpdateAvailable(){
		
		return(this.updateAvailable == 1);
	}




	/**
	 * ix 0 to 3 in the order adults, children, infants, premature; other values throw.
	 */
	public int getWeightType(int ix) {
		return weightTypes[ix];
	}
	
	public boolean hasDescriptions() {
		return descriptionsPresent;
	}



	public boolean hasReferences() {
		return referencesPresent;
	}

	public int getMedId() {
		return this.medId;
	}

	public int getCatId() {
		return this.catId;
	}

	public int getListId() {
		return this.listId;
	}

	/**
	 * The ageYears argument picks the patient group. Each of these
	 * value getters re-runs classifyPatientGroup and so also refreshes patientGroupLabel.
	 */
	public Float getMinValue(int ageYears) {
		// The index chosen for the patient group must also exist in this array. A premature index
		// 3 can be chosen from maxArray or maxTotalArray even when minArray has only three fields,
		// and then this read throws.
		return(Float.valueOf(this.minArray.split("#")[classifyPatientGroup(ageYears)]));
	}

	public Float getMaxValue(int ageYears) {
		return(Float.valueOf(this.maxArray.split("#")[classifyPatientGroup(ageYears)]));
	}

	public Float getStepValue(int ageYears) {
		// classifyPatientGroup never reads stepArray, so the step field follows the group picked
		// from min, max and max total.
		return(Float.valueOf(this.stepArray.split("#")[classifyPatientGroup(ageYears)]));
	}

	public Float getMaxTotalValue(int ageYears) {
		return(Float.valueOf(this.maxTotalArray.split("#")[classifyPatientGroup(ageYears)]));
	}

	public String getPatientGroupLabel(int ageYears) {
		// Runs only for its side effect on patientGroupLabel; the returned index is not needed.
		classifyPatientGroup(ageYears);
		return patientGroupLabel;
	}

	@Override
	public String getName() {
		return getMedName();
	}

	@Override
	public String getContact() {
		return getName();
	}


	public void setReferencesText(String string) {
		// referenceString is not changed here, so getReferenceString can still return older text.
		this.referencesText = string;
		this.references = new ArrayList<String>();
		// The presence flag follows the same first-element rule as the constructor.
		this.references.addAll(Arrays.asList(referencesText.split("@")));
		if (references.size() > 0 && !references.get(0).isEmpty()) referencesPresent= true;
		else referencesPresent = false;
	}

	public void setDescriptionsText(String string) {
		this.descriptionsText = string;
		this.descriptions = new ArrayList<String>();
		// descriptionsText holds the raw text while the list and flag are rebuilt from it.
		this.descriptions.addAll(Arrays.asList(descriptionsText.split("@")));
		if (descriptions.size() > 0 && !descriptions.get(0).isEmpty()) descriptionsPresent= true;
		else descriptionsPresent = false;
	}

	public void setCreated(String string) {
		this.created = string;
		
	}

	public void setUpdated(String string) {
		this.updated = string;
		
	}

	public void setShowInList(int i) {
		this.showInList = i;	
	}

	public void setShowInList(String s) {
		try {
			// Non-numeric text falls back to 1, the same default the constructor uses.
			this.showInList = Integer.valueOf(s);
		} catch(NumberFormatException e) {
			this.showInList = 1;
		}
	}

	public void setShowBolusDoses(int i) {
		this.showBolusDoses = i;
	}

	public void setInfRate(double d) {
		this.infRate = d;
	}

	public void refreshUnits() {
		computeUnits();
	}

	public void setWeightType(int ix, int value) {
		weightTypes[ix] = value;
	}

	public void setInfusion(int i) {
		this.infusion = i;
	}

	public void setFavorite(int i) {
		this.favorite = i;	
	}

	public void setComment(String string) {
		this.comment = string;
	}

	public void setRoute(String string) {
		// Changing the route affects getDisplayUnit, getDisplayDenominator and getConversionFactor
		// immediately, because they test route on each call.
		this.route = Integer.valueOf(string);
	}

	public void setSingleDescription(String s) {
		// The list is replaced with one element, but descriptionsPresent keeps its earlier value.
		this.descriptions = new ArrayList<String>();
		this.descriptions.add(s);
	}

	public void setReferenceString(String string) {
		this.referenceString  = string;
		
	}

	public void setBolusDoses(String string) {
		// Normalized on input, so the text must hold at least five ";"-separated fields.
		this.bolusDoses = normalizeDoses(string);
		
	}
	
	public void setMedType(int MedType) {
		this.medType = MedType;
	}

	public int getShowInList() {
		return this.showInList;
	}

	public void setListId(int i) {
		this.listId = i;
		
	}

	public void setMedId(String string) {
		this.medId = Integer.valueOf(string);
	}

	public void setMedName(String string) {
		this.medName = string;
		
	}

	public void setMedConc(String string) {
		this.medConc = Double.valueOf(string);
	}
	
	public void setMedConcType(String string) {
		this.medConcType = Integer.valueOf(string);
		
	}

	public void setOriginalName(String string) {
		this.originalName = string;
		
	}

	public void setOriginalConc(String string) {
		this.originalConc = Double.valueOf(string);
	}

	public void setDisplay(String string) {
		this.display = Integer.valueOf(string);
		
	}

	public void setOriginalConcType(String string) {
		this.originalConcType = Integer.valueOf(string);
		
	}

	public void setOriginalDisplay(String string) {
		this.originalDisplay = Integer.valueOf(string);
		
	}
	


	public void setOriginalType(String string) {
		int i = 0;
		try {
			// Non-numeric text stores 0 instead of throwing.
			i = Integer.valueOf(string);
		} catch(NumberFormatException e) {
			i = 0;
		}
		this.originalType = i;
		
	}

	public void setOriginalMax(String string) {
		this.originalMax = string;
		
	}

	public void setOriginalMin(String string) {
		this.originalMin = string;
		
	}

	public void setOriginalStep(String string) {
		this.originalStep = string;
		
	}

	public void setOriginalMaxDose(String string) {
		this.originalMaxDose = string;
		
	}



	public void setOriginalMaxDoseUnit(String string) {
		this.originalMaxDoseUnit = string;
		
	}

	public void setArrayField(int whichArray, String string, boolean isOriginal) {
		// Codes 5, 6, 7, 15 and 16 select min, max, step, max total and max total unit; any other
		// code changes nothing.
		switch (whichArray) {
		case 5: 
			if (isOriginal) this.originalMin = string;
			else this.minArray = string;
			break;
		case 6: 
			if (isOriginal)  this.originalMax = string;
			else this.maxArray = string;
			break;
		case 7: 
			if (isOriginal) this.originalStep = string;
			else this.stepArray = string;
			break;
		case 15: 
			if (isOriginal) this.originalMaxDose = string;
			else this.maxTotalArray = string;
			break;
		case 16: 
			if (isOriginal) this.originalMaxDoseUnit = string;
			else this.maxTotalArrayUnit = string;
			break;
		default: 
			break;
		}
		
	}

	public float getOriginalStepValue(int patientGroupId) {
		// Takes the group index directly, unlike the age-based getters that go through
		// classifyPatientGroup.
		return(Float.valueOf(this.originalStep.split("#")[patientGroupId]));
	}

	public float getOriginalMinValue(int patientGroupId) {
		return(Float.valueOf(this.originalMin.split("#")[patientGroupId]));
	}

	public float getOriginalMaxDoseValue(int patientGroupId) {
		return(Float.valueOf(this.originalMaxDose.split("#")[patientGroupId]));
	}

	public float getOriginalMaxValue(int patientGroupId) {
		return(Float.valueOf(this.originalMax.split("#")[patientGroupId]));
	}

	public void setCatId(String string) {
		this.catId = Integer.valueOf(string);
		
	}

	public void setDrugUpdated(int drugUpdated) {
		this.drugUpdated = drugUpdated;
		
	}

	public int getDrugUpdated() {
		return this.drugUpdated;
	}

	public int getVersionNumber() {
		return(this.versionNumber);
	}

	public int getMedTypeCode() {
		
		return this.medType;
	}

	public String getOriginalName() {
		return this.originalName;
	}

	public String getReferenceString() {
		return this.referenceString;
	}

	public String getOriginalMaxDoseUnit() {
		return originalMaxDoseUnit;
	}

	public String getOriginalMaxDose() {
		return this.originalMaxDose;
	}

	public String getMaxTotalArrayUnit() {
		return this.maxTotalArrayUnit;
	}
	
	public String getMaxTotalArray() {
		return this.maxTotalArray;
	}
	


	public String getStepArray() {
		return this.stepArray;
	}
	
	public String getOriginalStep() {

		return this.originalStep;
	}

	public String getMaxArray() {
		return this.maxArray;
	}
	
	public String getOriginalMax() {

		return this.originalMax;
	}
	
	public String getMinArray() {
		return this.minArray;
		
	}
	
	public String getOriginalMin() {

		return this.originalMin;
	}

	public int getDisplay() {
		return this.display;
	}

	public int getOriginalDisplay() {
		return this.originalDisplay;
	}

	public String getConcUnit() {
		return this.concUnit;
	}

	public int getOriginalConcType() {
		return this.originalConcType;
	}

	public double getOriginalConc() {
		return this.originalConc;
	}

	public int getMedConcType() {
		return this.medConcType;
	}

	public double getMedConc() {
		return this.medConc;
	}

	public String getMedName() {
		return this.medName;
	}
	
	public Medication(boolean dummy, Resources resources) {
		// With dummy false no field is set, resources stays null and unitLabels stays null; only
		// the declared initializers apply.
		if (dummy) {
			if (unitLabels == null)
				unitLabels = new SparseArray<String>();
			else
				unitLabels.clear();

			this.resources = resources;
			this.medId = -1;
			this.catId = -1;
			this.medName = "name-NA";
			this.medConc = -1.0;
			this.medConcType = -1;
			this.showInList = 1;
			// These placeholders are not numeric, so the age-based value getters throw
			// NumberFormatException on a dummy object.
			this.minArray = "minArray-NA";
			this.maxArray = "maxArray-NA";
			this.stepArray = "stepArray-NA";
			this.maxTotalArray = "maxTotalArray-NA";
			this.maxTotalArrayUnit = "maxTotalArrayUnit-NA";
			this.medType = -1;
			this.route = -1;
			this.display = -1;
			descriptions = new ArrayList<String>();
			descriptionsPresent = false;
			references = new ArrayList<String>();
			this.referenceString = "originalReferenceString-NA";
			referencesPresent = false;
			this.created = "created-NA";
			this.updated = "updated-NA";

			// units
			unitLabels.append(-1, "NA-1");
			unitLabels.append(0, "NA-0");
			unitLabels.append(1, "NA+1");
			unitLabels.append(2, "NA+2");
			unitLabels.append(3, "NA+3");

			// With display, medType and medConcType all -1, display takes the "??" and "NA>3"
			// branch, the medType labels stay null, concUnit stays null, and both differences are
			// 0, so factorF and factorI are 1.0.
			computeUnits();

			// defaults:
			this.weightTypes[0] = 0;
			this.weightTypes[1] = 0;
			this.weightTypes[2] = 0;
			this.weightTypes[3] = 0;
			this.comment = "NA";
			this.favorite = 0;
			this.infusion = 0;
			this.infRate = 0.0;
			this.showBolusDoses = 0;
			// Five fields, so normalizeDoses accepts it and later reads give
			// "0.0;0.0;0.0;0.0;0.0;".
			this.bolusDoses = "0;0;0;0;0";

			this.originalConc = -1.0;
			this.originalConcType =  -1;
			this.originalName = "originalMedName-NA";

			this.originalMin = "originalMinArray-NA";
			this.originalMax = "originalMaxArray-NA";
			this.originalStep = "originalStepArray-NA";
			this.originalMaxDose = "originalMaxTotalArray-NA";
			this.originalMaxDoseUnit = "originalMaxTotalArrayUnit-NA";
			this.originalType = -1;
			this.originalDisplay = -1;
			// -1 is not 1, so isUpdateAvailable reports false.
			this.updateAvailable = -1;
			this.drugUpdated = -1;
			this.bolusDrugDoses = "aneivBolusDoses-NA";
			this.versionNumber = -1;
			this.emergencyCategory = -1;

		}
	}

	

}
