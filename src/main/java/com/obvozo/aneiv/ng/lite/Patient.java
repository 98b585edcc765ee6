/*
 * Keeps a patient's entered age, sex, height and weight in the user's units and derives from them
 * what the patient, OR and airway screens show. The age value and unit go through
 * computeAgeYears(), which fills years, months and days. recalculate() then uses those, the sex,
 * and the weight and height converted to kg and cm to set the estimated, ideal, adjusted and lean
 * weights, BMI, BSA and blood volume per kg. Callers pick a weight with buildWeightResult(), store
 * it with setAirwayWeight() or setOrWeight(), and only then call computeAirwayValues(), which
 * reads airwayWeight and the derived age and weight, and needs the Resources given to the full
 * constructor. formatMaintenanceRate() works from the weight passed to it and reads only the age
 * from this object.
 */
package com.obvozo.aneiv.ng.lite;

import android.content.SharedPreferences;
import android.content.res.Resources;

import java.text.NumberFormat;

/**
 * Holds one patient's inputs and the values derived from them. Every setter that changes age, sex,
 * height, weight or a unit index calls recalculate(), so derived fields always follow the latest
 * inputs; computeAirwayValues() has to be called separately to refresh the range strings.
 */
public class Patient {

	//Data model for patient data and clinical calculations

    private boolean male;
	private int ageValue; // Numeric age or month/year of age
	private int ageYears; // Age in years (< 12 months = 0)
	/**
	 * Codes used throughout: 0 years, 1 months, 2 days, 3 premature.
	 */
	private int ageUnit; // Age unit (year/month/day/premature)
	private Double heightInput = 0.0; // Height input by user
	private int heightUnitIndex; // Unit of height input by user
	private Double heightCm = 0.0; // Height normalized in Cm
	private Double weightInput = 0.0; // User input for estimated weight
	private int weightUnitIndex; // Unit of weight input by user (Kg/Lbs)
	private Double weightKg = 0.0; // Weight normalized in Kg
	/**
	 * These four start at 0.0 and are written only by the over-10 branch of recalculate();
	 * buildWeightResult() returns them for indexes 1 to 3 from 11 years on.
	 */
	private Double idealWeight = 0.0;
	private Double leanBodyWeight = 0.0;
	private Double adjustedWeight = 0.0;
	private Double bmi = 0.0;
	/**
	 * Filled by recalculate() from the table up to 24 months, from an age formula above that, or
	 * from the kg weight for premature patients.
	 */
	private Double estimatedWeight = 0.0;
	/**
	 * Labels chosen by buildWeightResult(): index 0 actual, 1 ideal, 2 adjusted, 3 lean, 4
	 * estimated weight.
	 */
	private String[] weightLabels = { "TBW", "IBW", "ADW", "LBW", "estWeight" };


	/**
	 * Each of these arrays holds two strings built by pair(); they are null until the first
	 * computeAirwayValues() call.
	 */
	private String[] lmaSize;
	private String[] oralTube;
	private String[] nasalTube;
	/**
	 * Display strings that stay empty until computeAirwayValues() replaces them.
	 */
	private String respiratoryRange = "";
	private String tidalVolume = "";
	private String minuteVolume = "";
	private String heartRateRange = "";
	private String bloodPressureRange = "";
	private String minimumUrine = "";
	/**
	 * null until the first computeAirwayValues() call, which always sets it.
	 */
	private String deadSpace;
	private String bpHint = "";
	/**
	 * Label for the height unit, set by recalculate() only for indexes 0 to 2.
	 */
	private String heightUnit;
	/**
	 * These two labels change only through setOrWeight() and setAirwayWeight(); recalculate() and
	 * reset() never touch them.
	 */
	private String orWeightLabel;
	private String airwayWeightLabel;
	private String weightUnit; // Unit label of the weight input (Kg/Lbs)
	/**
	 * Set to "NA" at the start of computeAirwayValues() and then replaced by the age branch.
	 */
	private String bladeSize;
	private String doubleLumenTube = "";
	/**
	 * Set to -1 only for premature patients; computeAirwayValues() checks for that value to choose the
	 * premature branch.
	 */
	private int ageDays;
	private int ageMonths;
	private int adultAgeThreshold = 16; // Age in years up to which a patient counts as a child
	private Double initialWeight = 0.0;
	/**
	 * Stored by recalculate(); computeBsa() gives the same number without storing it.
	 */
	private Double bsa;
    private int bloodVolumePerKg;
	/**
	 * Set only through setOrWeight() and setAirwayWeight(); airwayWeight is the base of every
	 * volume that computeAirwayValues() formats.
	 */
	private Double orWeight = 0.0;
	private Double airwayWeight = 0.0;
	/**
	 * Filled only by the full constructor, in the index order of getAgeGroupIndex(); the default
	 * constructor leaves all four entries null.
	 */
	private String[] ageGroupChars = new String [4];
	private String[] ageGroupNames = new String [4];
	/**
	 * null after the default constructor; computeAirwayValues() calls rs.getString() in most
	 * branches, so it needs a patient built with Resources.
	 */
	private Resources rs;

	/**
	 * Shared result object: buildWeightResult() refills and returns this one instance, and reset()
	 * replaces it.
	 */
	private ConversionState conversionState;
	
	private Double weightToUse = 0.0;
	
	/**
	 * Default constructor creates a default adult patient
	 */
	public Patient() {
		// reset() also builds conversionState and runs recalculate(), but rs and the age-group
		// arrays stay unset on this path.
		reset();
	}
	
	public Patient(boolean male, int age, int ageUnit, Double heightInput, int heightUnitIndex,
			Double weightInput, int weightUnitIndex, Resources rs) {
		this.male = male;
		this.ageValue = age;
		this.ageUnit = ageUnit;
		// ageValue and ageUnit have to be assigned before this call, and it has to run before
		// recalculate(), which reads ageMonths and ageDays.
		this.ageYears = computeAgeYears();
		this.heightInput = heightInput;
		this.heightUnitIndex = heightUnitIndex;
		// Provisional: recalculate() below overwrites it for height unit indexes 0 to 2.
		this.heightCm = heightInput;
		this.weightInput = weightInput;
		this.weightUnitIndex = weightUnitIndex;
		this.conversionState = new ConversionState();
		// rs is dereferenced here, so a null Resources throws NullPointerException.
		this.ageGroupChars[0] = rs.getString(R.string.adult_char);
		this.ageGroupChars[1] = rs.getString(R.string.children_char);
		this.ageGroupChars[2] = rs.getString(R.string.infant_char);
		this.ageGroupChars[3] = rs.getString(R.string.premature_char);
		this.ageGroupNames[0] = rs.getString(R.string.adult);
		this.ageGroupNames[1] = rs.getString(R.string.children);
		this.ageGroupNames[2] = rs.getString(R.string.infant);
		this.ageGroupNames[3] = rs.getString(R.string.premature);
        this.rs = rs;

		recalculate();
		// Stores the raw input in the user's unit, not the converted kg value.
		this.initialWeight = weightInput;
	}
	
	/**
	 * Derives ageYears, ageMonths and ageDays from ageValue and ageUnit, using 30-day months and
	 * 365-day years. An ageUnit outside 0..3 leaves ageDays and ageMonths at their previous values
	 * and yields 0 years.
	 */
	private int computeAgeYears(){
		// -1 means no unit matched; the return line turns it into 0.
		int ageYears = -1;	
		
		// Premature
		if (ageUnit == 3) {
			ageYears = 0;
			ageDays = -1;
			ageMonths = 0;
		}

		// Days
		if (ageUnit == 2) {
			ageDays = ageValue;
			// The division is integer, so it truncates before rounding: 500 days gives 16 months
			// and 1 year.
			ageMonths = Math.round(ageDays/30);
			// Example: 400 days gives 1 year, and 364 days gives 0.
			if (ageValue >= 365) {
				ageYears = Math.round(ageValue/365);
			} else {
				ageYears = 0;
			}
		}

		// Months
		if (ageUnit == 1) {
			// Months count as 30 days, so 6 months gives 180 days.
			ageDays = ageValue*30;
			ageMonths = ageValue;
			if (ageValue >= 12) {
				// Example: 30 months gives 2 years, and 11 months gives 0.
				ageYears = Math.round(ageValue/12);
			} else {
				ageYears = 0;
			}
		}

		// Years
		if (ageUnit == 0) {
			ageYears = ageValue;
			// Example: 2 years gives 730 days and 730/30 = 24 months.
			ageDays = ageValue*365;
			ageMonths = Math.round(ageDays/30);
		}

		return (ageYears >= 0 ? ageYears : 0);
	}
	
	/**
	 * Rebuilds estimated weight, kg and cm values, BSA, the adult body-weight values and the
	 * blood volume per kg. Unit conversion runs after the estimated-weight table and before the
	 * premature patient's estimated weight (the actual weight) and BSA, which need the converted
	 * values.
	 */
	private void recalculate(){
		
		// Up to 24 months uses a fixed table by month and sex; a newborn under 30 days gets the
		// month-0 value. Premature patients skip the table.
		if (this.ageMonths <= 24 && ageUnit != 3) {
			// A negative ageMonths, which comes from a negative age value, matches no case and
			// leaves estimatedWeight unchanged.
			switch (this.ageMonths) {
				case 0:
					// Under 30 days gets the birth value; the else gives the one-month value.
					if (this.ageDays < 30 ) {
						if (this.male) {
							this.estimatedWeight = 3.3;
						} else {
							this.estimatedWeight = 3.2;
						}
					} else {
						if (this.male) {
							this.estimatedWeight = 4.4;
						} else {
							this.estimatedWeight = 4.1;
						}
					}
					break;
				case 1:
					if (this.male) {
						this.estimatedWeight = 4.4;
					} else {
						this.estimatedWeight = 4.1;
					}
					break;
				case 2:
					if (this.male) {
						this.estimatedWeight = 5.5;
					} else {
						this.estimatedWeight = 5.1;
					}
					break;
				case 3:
					if (this.male) {
						this.estimatedWeight = 6.3;
					} else {
						this.estimatedWeight = 5.8;
					}
					break;
				case 4:
					if (this.male) {
						this.estimatedWeight = 7.0;
					} else {
						this.estimatedWeight = 6.4;
					}
					break;
				case 5:
					if (this.male) {
						this.estimatedWeight = 7.5;
					} else {
						this.estimatedWeight = 6.9;
					}
					break;
				case 6:
					if (this.male) {
						this.estimatedWeight = 7.9;
					} else {
						this.estimatedWeight = 7.3;
					}
					break;
				case 7:
					if (this.male) {
						this.estimatedWeight = 8.3;
					} else {
						this.estimatedWeight = 7.6;
					}
					break;
				case 8:
					if (this.male) {
						this.estimatedWeight = 8.6;
					} else {
						this.estimatedWeight = 7.9;
					}
					break;
				case 9:
					if (this.male) {
						this.estimatedWeight = 8.9;
					} else {
						this.estimatedWeight = 8.1;
					}
					break;
				case 10:
					if (this.male) {
						this.estimatedWeight = 9.3;
					} else {
						this.estimatedWeight = 8.5;
					}
					break;
				case 11:
					if (this.male) {
						this.estimatedWeight = 9.4;
					} else {
						this.estimatedWeight = 8.7;
					}
					break;
				case 12:
					if (this.male) {
						this.estimatedWeight = 9.6;
					} else {
						this.estimatedWeight = 9.0;
					}
					break;
				case 13:
					if (this.male) {
						this.estimatedWeight = 9.8;
					} else {
						this.estimatedWeight = 9.1;
					}
					break;
				case 14:
					if (this.male) {
						this.estimatedWeight = 10.1;
					} else {
						this.estimatedWeight = 9.4;
					}
					break;
				case 15:
					if (this.male) {
						this.estimatedWeight = 10.3;
					} else {
						this.estimatedWeight = 9.6;
					}
					break;
				case 16:
					if (this.male) {
						this.estimatedWeight = 10.5;
					} else {
						this.estimatedWeight = 9.8;
					}
					break;
				case 17:
					if (this.male) {
						this.estimatedWeight = 10.7;
					} else {
						this.estimatedWeight = 10.0;
					}
					break;
				case 18:
					if (this.male) {
						this.estimatedWeight = 10.9;
					} else {
						this.estimatedWeight = 10.2;
					}
					break;
				case 19:
					if (this.male) {
						this.estimatedWeight = 11.1;
					} else {
						this.estimatedWeight = 10.4;
					}
					break;
				case 20:
					if (this.male) {
						this.estimatedWeight = 11.3;
					} else {
						this.estimatedWeight = 10.6;
					}
					break;
				case 21:
					if (this.male) {
						this.estimatedWeight = 11.5;
					} else {
						this.estimatedWeight = 10.8;
					}
					break;
				case 22:
					if (this.male) {
						this.estimatedWeight = 11.7;
					} else {
						this.estimatedWeight = 11.1;
					}
					break;
				case 23:
					if (this.male) {
						this.estimatedWeight = 11.9;
					} else {
						this.estimatedWeight = 11.3;
					}
					break;
				case 24:
					if (this.male) {
						this.estimatedWeight = 12.0;
					} else {
						this.estimatedWeight = 11.5;
					}
					break;
			}
		} else {
			// For example, 3 years gives (3 + 5) * 2 = 16 kg and 10 years gives 40 kg; 18 years
			// and older get a fixed weight by sex.
			switch (this.ageYears) {
				case 0:
					// Premature patients reach this case with ageMonths 0, giving 4.5 kg, which is
					// replaced by weightKg once the weight has been converted.
					this.estimatedWeight = (this.ageMonths + 9)/2.0;
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					this.estimatedWeight = (this.ageYears + 5) * 2.0;
					break;
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
					this.estimatedWeight = this.ageYears * 4.0;
					break;
				default:
					if (this.male) {
						// Example: a 30-year-old male gets 80 kg and a female 65 kg.
						this.estimatedWeight = 80.0;
					} else {
						this.estimatedWeight = 65.0;
					}
					break;
			}
		}

        // Only indexes 0 (kg) and 1 (lbs) are handled; any other index keeps the previous weightKg
        // and label. With 2.2046 lbs per kg, 154 lbs gives about 69.9 kg.
        switch(weightUnitIndex) {
            case 0:
                this.weightKg = this.weightInput;
                this.weightUnit = "Kg";
                break;
            case 1: //Lbs
                // Example: 22.05 lbs gives about 10.0 kg.
                this.weightKg = this.weightInput/2.204622507095337;
                this.weightUnit = "Lbs";
        }

        switch (ageUnit) {
            case 3:
                this.estimatedWeight = this.weightKg;
                break;
            default:
        }
		
		// The divisors are feet and inches per centimetre: 5.5 ft gives about 167.6 cm, and 65 in
		// gives 165.1 cm. Any other index keeps the previous heightCm.
		switch(heightUnitIndex){
			case 0:
				this.heightCm = this.heightInput;
				this.heightUnit = "cm";
				break;
			case 1: // feet to cm
				this.heightCm = this.heightInput/0.03280840069055557;
				this.heightUnit = "Feet";
				break;
			case 2: // from inch to cm
				this.heightCm = this.heightInput/0.3937007784843445;
				this.heightUnit = "Inches";
		}

		
		// BSA body surface area value in m2
		this.bsa = 0.0071840002201497555*Math.pow(this.heightCm, 0.7250000238418579)*Math.pow(this.weightKg, 0.42500001192092896) ;
		// The BSA above is 0 whenever height or weight is 0, because Math.pow(0, positive) is 0.
		Double ibw;
		// Sex-specific constants for the ideal and lean weight formulas below. Heights under 152.4
		// cm lower the ideal weight: a 150 cm male gives about 47.8 kg.
		Double lbwDivisor;
		Double lbwBmiFactor;
		
		// Only for patients older than 10 years (the age from which buildWeightResult() and the OR
		// and airway tabs offer these weights) who have a positive weight and height. In
		// every other case idealWeight, adjustedWeight, bmi and leanBodyWeight keep whatever they held before
		// and are not cleared.
		if(this.weightKg > 0.0 && this.heightCm > 0.0 && this.ageYears > 10) {
			if (!this.male) {
				ibw = 45.5; lbwDivisor = 8780.0; lbwBmiFactor = 244.0;
			} else {
				ibw = 50.0; lbwDivisor = 6680.0; lbwBmiFactor = 216.0;
			}
			// 152.4 cm is 60 inches, and 2.54 converts cm to inches. Example: a 165 cm male gives
			// 50 + 2.3 * 4.96 = about 61.4 kg.
			this.idealWeight = ibw + 2.3 * ((this.heightCm-152.4) / 2.54);
			// The adjusted weight differs from actual weight only at 125% of ideal or above.
			// Example: ideal 60 kg and actual 90 kg give 60 + 0.4 * 30 = 72 kg.
			if (this.weightKg >= this.idealWeight*1.25) {
				// (float) 0.4 widens back to double as about 0.40000000596, so the factor is not
				// exactly 0.4.
				this.adjustedWeight = this.idealWeight + ((float) 0.4*(this.weightKg - this.idealWeight));
			} else {
				this.adjustedWeight = this.weightKg;
			}
			// Height is in cm, so dividing by 10000 gives m². Example: 60 kg at 165 cm gives about
			// 22.0.
			this.bmi = this.weightKg/((this.heightCm * this.heightCm) / 10000);
			if (this.bmi > 0) {
				// Example: a female of 60 kg with BMI 22.0 gives 9270 * 60 / (8780 + 244 * 22.0) =
				// about 39.3 kg.
				this.leanBodyWeight = (9270.0 * this.weightKg)/(lbwDivisor + (lbwBmiFactor * this.bmi));
			}
		}

        // Above 10 years the blood volume per kg depends on sex. At 0 years, premature patients and other
        // infants get different values. Ages 1 to 10 get 80.
        if(this.ageYears > 10) {
            // Example: the default 55-year-old female gets 65 mL per kg.
            if(!this.isMale())
                this.bloodVolumePerKg = 65;
            else
                this.bloodVolumePerKg = 75;
        } else {
            if(this.ageYears == 0) {
               if(this.ageUnit ==3) {
                   this.bloodVolumePerKg = 96;
               } else {
                   this.bloodVolumePerKg = 85;
               }
            } else if(this.ageYears < 11) {
                this.bloodVolumePerKg = 80;
            }
        }
	}
	/**
	 * Helper that returns a new two-element array, used for every tube and LMA pair.
	 */
	private String[] pair(String strA, String strB) { return new String[] { strA, strB };}

    public int getWeightUnitIndex() {
        return weightUnitIndex;
    }

    /**
     * Set by recalculate() only for indexes 0 and 1; buildWeightResult() passes it along as the
     * comment.
     */
    public String getWeightUnit() {
        return weightUnit;
    }

    public int getBloodVolumePerKg() {
        return bloodVolumePerKg;
    }

    public String getBladeSize() {
        return bladeSize;
    }

    public String [] getOralTube() {
        return oralTube;
    }

    public String[] getNasalTube() {
        return nasalTube;
    }

    public String[] getLmaSize() {
        return lmaSize;
    }

    public String getDoubleLumenTube() {
        return doubleLumenTube;
    }

    public String getBloodPressureRange() {
        return bloodPressureRange;
    }

    public String getBpHint() {
        return bpHint;
    }

    public String getHeartRateRange() {
        return heartRateRange;
    }

    public String getTidalVolume() {
        return tidalVolume;
    }

    public String getMinuteVolume() {
        return minuteVolume;
    }

    public String getRespiratoryRange() {
        return respiratoryRange;
    }

    /**
     * Hourly maintenance fluid as display text. The formula argument selects one of three
     * formulas and is not the patient's weight unit index. The result is "na" when the patient is
     * above defaultAdultAge or the weight is below the configured minimum.
     */
    public String formatMaintenanceRate(GlobalVars globalVars, int defaultAdultAge, double weight, int formula, NumberFormat formatter, Resources rs){


        double minWeightMaintFluid = 3.5;
        try {
            SharedPreferences p = globalVars.getDefaultPrefs();
            // getString throws ClassCastException when the stored preference is not a String, and
            // in that case the 3.5 default is kept.
            minWeightMaintFluid = Double.valueOf((String) p.getString("settings_min_weight_maint_fluid", "3.5"));
        } catch (ClassCastException ex) {
            // Keep the default minimum weight
        }
        String maintenanceRateFormatted;
        // Double.compare is used so the threshold and tier tests behave consistently at the
        // boundaries.
        if(this.getAgeYears() <= defaultAdultAge && Double.compare(weight, minWeightMaintFluid) >= 0 ) {
            double maintTotal = 0;
            switch (formula) {
                // Daily volume is 100/50/20 mL per kg across the 0-10, 10-20 and over-20 kg tiers,
                // then divided by 24. Example: 25 kg gives (1500 + 5 * 20) / 24 = about 66.7 mL/h.
                case 0:
                    if (Double.compare(weight, 10.0) <= 0)
                        maintTotal = weight * 100;
                    if (Double.compare(weight, 10.0) > 0 && Double.compare(weight, 20.0) <= 0)
                        maintTotal = 1000 + ((weight - 10) * 50.0);
                    if (Double.compare(weight, 20.0) > 0)
                        maintTotal = 1500 + ((weight - 20.0) * 20);
                    //Daily units in Ml to hourly in ml
                    maintTotal = maintTotal / 24;
                    break;
                // Hourly 4/2/1 mL per kg tiers. Example: 25 kg gives 60 + 5 = 65 mL/h. The 100 mL
                // cap is reached at 60 kg.
                case 1:
                    if (Double.compare(weight, 10.0) <= 0)
                        maintTotal = (weight * 4.0);
                    if (Double.compare(weight, 10.0) > 0 && Double.compare(weight, 20.0) <= 0)
                        maintTotal = 40.0 + ((weight - 10) * 2.0);
                    if (Double.compare(weight, 20.0) > 0)
                        maintTotal = 60.0 + ((weight - 20.0));
                    // Example: 80 kg gives 60 + 60 = 120, which the cap turns into 100.
                    maintTotal = (maintTotal > 100) ? 100 : maintTotal; //Max 100ml
                    break;
                // Example: 80 kg gives 120 mL/h here, where case 1 would give 100.
                case 2:
                    // Same hourly rate as above, without the 100ml cap
                    if (Double.compare(weight, 10.0) <= 0)
                        maintTotal = (weight * 4.0);
                    else if (Double.compare(weight, 20.0) <= 0)
                        maintTotal = 40.0 + ((weight - 10) * 2.0);
                    else
                        maintTotal = 60.0 + ((weight - 20.0));
                    break;
            }
            // Applies to every formula; an unrecognised formula index leaves the total at 0.
            maintTotal = maintTotal > 2400 ? 2400 : maintTotal; //Max is 2400ml
            // The text is the formatted number, a space, the ml resource string, " / " and the
            // hour resource string.
            maintenanceRateFormatted =  formatter.format(maintTotal)+" "+rs.getString(R.string.ml)+" / "+rs.getString(R.string.hour);
        } else {
            // Too old or too light: the na resource string is returned instead of a number.
            maintenanceRateFormatted = rs.getString(R.string.na);
        }
        return maintenanceRateFormatted;
    }

    /**
     * Returns the range built by the last computeAirwayValues() call; null before the first one.
     */
    public String getDeadSpace(NumberFormat formatter) {
        return deadSpace;
    }
	
	/**
	 * Sets a Patient back to factory settings.
	 */
	public void reset() {
		// Defaults: a female of 55 years, 165 cm and 60 kg, in cm and kg units. recalculate() then
		// gives about 56.9 kg ideal weight, 60 kg adjusted weight, BMI 22.0, an estimated weight
		// of 65 kg and 65 mL/kg blood volume.
		this.male = false;
		this.ageValue = 55;
		this.ageUnit = 0;
		this.ageYears = computeAgeYears();
		this.heightInput = 165.0;
		this.heightUnitIndex = 0;
		this.heightCm = 165.0;
		this.weightInput = 60.0;
		this.weightUnitIndex = 0;
		this.initialWeight = 60.0;
		// rs, the age-group arrays, orWeight, airwayWeight, their labels and weightToUse are left
		// as they were.
		this.conversionState = new ConversionState();
		
		recalculate();
	}
	
	
	public void setAirwayWeight(double value, String units){
		// Nothing is recomputed here; the next computeAirwayValues() call reads the new value, and
		// units is only stored for getAirwayWeightLabel().
		this.airwayWeight = value;
		this.airwayWeightLabel = units;
	}
	
	public void setAge(int age){
		// ageYears, ageMonths and ageDays must be derived before recalculate() reads them.
		this.ageValue = age;
		this.ageYears = computeAgeYears();
		recalculate();
	}
	
	public void setHeight(Double heightInput){
		this.heightInput = heightInput;
		recalculate();
	}
	
	public void setMale(boolean male){
		// Changes the table weight, the adult weights and the blood volume at once, but the airway
		// strings only on the next computeAirwayValues() call.
		this.male = male;
		recalculate();
	}
	
	public void setOrWeight(double value, String units){
		// Only stored; no calculation in this class reads orWeight.
		this.orWeight = value;
		this.orWeightLabel = units;
	}

	
	public void setAgeUnit(int ageUnit){
		// ageValue is kept, so the same number is read in the new unit: 6 in months becomes 6
		// years after switching to unit 0.
		this.ageUnit = ageUnit;
		this.ageYears = computeAgeYears();
		recalculate();
	}
	
	public void setWeightInput(Double weightInput){
		// initialWeight is not updated here; only the constructor, reset() and setInitialWeight()
		// change it.
		this.weightInput = weightInput;
		recalculate();
	}
	
	/**
	 * Rebuilds every range string from the current patient and airwayWeight. Call it after
	 * recalculate() has run for the current inputs.
	 */
	public void computeAirwayValues(NumberFormat formatter){
		// Resetting everything to "NA" first means no value from an earlier call survives into a
		// branch that does not set it.
		this.oralTube = pair("","");
		this.nasalTube = pair("","");
		this.respiratoryRange = "NA";
		this.tidalVolume = "NA";
		this.minuteVolume = "NA";
		this.deadSpace = "NA";
		this.heartRateRange = "NA";
		this.bloodPressureRange = "NA";
		this.bladeSize = "NA";
		this.doubleLumenTube = "NA";
        // Starts as two nulls; a weightKg of 0 or less matches no range below and leaves it that
        // way.
        this.lmaSize = new String[2];
		// Example: airwayWeight 10 gives 60 - 80 mL here, and 20 - 25 mL for the dead space
		// range below.
		double minTidalVolume = airwayWeight * 6.0;
		double maxTidalVolume = airwayWeight * 8.0;

		// Every branch below keeps this tidal volume string, with its mL suffix.
		tidalVolume = formatter.format(minTidalVolume) + " - " + formatter.format(maxTidalVolume) + " mL";

        //From 0 to 5Kg = 1.0 mL/hr (max 4 mL/hr)
        if(this.weightKg > 0 && this.weightKg < 5) {
            this.lmaSize = pair("1.0", "\u2264 4");
        }
        if(this.weightKg >= 5 && this.weightKg < 10) {
            this.lmaSize = pair("1.5", "\u2264 7");
        }
        //From 10kg to 20Kg = 2.0 mL/hr, (max 10 mL/hr)
        if(this.weightKg >= 10 && this.weightKg < 20) {
            this.lmaSize = pair("2.0", "\u2264 10");
        }
        if(this.weightKg >= 20 && this.weightKg < 30) {
            this.lmaSize = pair("2.5", "\u2264 14");
        }
        if(this.weightKg >= 30 && this.weightKg < 50) {
            this.lmaSize = pair("3.0", "\u2264 20");
        }
        if(this.weightKg >= 50 && this.weightKg < 70) {
            this.lmaSize = pair("4.0", "\u2264 30");
        }
        if(this.weightKg >= 70) {
            this.lmaSize = pair("5.0", "\u2264 40");
        }

			if (this.ageYears >= 1) {
				// Children from 1 to 17 years get only an oral tube; nasalTube keeps its empty
				// pair and doubleLumenTube stays "NA".
				if (this.ageYears >= 1 && this.ageYears < 18) { // 1 - 17 y.o.
                     // Integer division: 10 years gives 10/4 + 4 = 6 and 10/2 + 12 = 17.
                     oralTube = pair(formatter.format(ageYears/4+4), formatter.format(ageYears/2+12));
				}
				if (this.ageYears >= 18) {
					if (this.male) {
						this.oralTube = pair("8","24");
						this.nasalTube = pair("7","27");
						// heightCm comes from recalculate(): a male of 175 cm gets 41 F, and a
						// female of 155 cm gets 35 F.
						if (this.heightCm < 170) {
							this.doubleLumenTube = "39 F";
						} else {
							this.doubleLumenTube = "41 F";
						}
					} else {
						this.oralTube = pair("7","22");
						this.nasalTube = pair("6","25");
						if (this.heightCm < 160) {
							this.doubleLumenTube = "35 F";
						} else {
							this.doubleLumenTube = "37 F";
						}
					}
				}
			}
		
		// Dead space
		deadSpace = formatter.format(airwayWeight * 2.0) + " - " + formatter.format(airwayWeight * 2.5) + " mL"; 
		
		// Ages of one year or more are chosen by ageYears; younger patients, including premature
		// ones, are chosen by ageMonths below.
		if (this.ageMonths >= 12) {
			switch (this.ageYears) {
			// Reached only for ages entered as 360 to 364 days, where ageMonths is already 12 but
			// ageYears is still 0.
			case 0:
				respiratoryRange = "25 - 40";
				heartRateRange = "80 - 120";
				bloodPressureRange = "80-100/55-65";
				minimumUrine = "> 70";
				bpHint = rs.getString(R.string.pediatricBloodpressureHint_infant); // Infant BP hint
                // == compares references. It matches here because bladeSize was assigned the same
                // interned "NA" literal at the top of this method.
                if (bladeSize == "NA") {
                    bladeSize = "Miller size 0-1";
                }
				// Minute volume in mL
				minuteVolume = formatter.format(minTidalVolume*30) + " - " + formatter.format(maxTidalVolume*60);
				break;
			case 1:
				respiratoryRange = "20 - 30";
				heartRateRange = "70 - 110";
				bloodPressureRange = "90-105/55-70";
				minimumUrine = "> 80";
				bpHint = rs.getString(R.string.pediatricBloodpressureHint_1_10_y); // 1-10 years BP hint
				
				if (bladeSize == "NA") {
					bladeSize = "Miller size 1\nWis-Hipple size 1.5";
				}
				// Minute volume in mL
				minuteVolume = formatter.format(minTidalVolume*30) + " - " + formatter.format(maxTidalVolume*40) + " mL";
				break;
			case 2:
				respiratoryRange = "20 - 30";
				heartRateRange = "70 - 110";
				bloodPressureRange = "90-105/55-70";
				minimumUrine = "> 80";
                bpHint = rs.getString(R.string.pediatricBloodpressureHint_1_10_y);;
				// Minute volume in mL
				minuteVolume = formatter.format(minTidalVolume*25) + " - " + formatter.format(maxTidalVolume*35) + " mL";
				if (bladeSize == "NA") {
					bladeSize = "Macintosh size 1\nWis-Hipple size 1.5";
				}
				break;
			case 3:
				respiratoryRange = "20 - 30";
				heartRateRange = "70 - 110";
				bloodPressureRange = "90-105/55-70";
				minimumUrine = "> 80";
                bpHint = rs.getString(R.string.pediatricBloodpressureHint_1_10_y);;
				// Minute volume in L
				minuteVolume = formatter.format(minTidalVolume*25/1000) + " - " + formatter.format(maxTidalVolume*30/1000) + " L";
				if (bladeSize == "NA") {
					bladeSize = "Macintosh size 2\nMiller size 2";
				}
				break;
			case 4:
				respiratoryRange = "20 - 25";
				heartRateRange = "65 - 110";
				bloodPressureRange = "95-110/60-75";
				minimumUrine = "> 80";
                bpHint = rs.getString(R.string.pediatricBloodpressureHint_1_10_y);;

				if (bladeSize == "NA") {
					bladeSize = "Macintosh size 2\nMiller size 2";
				}
				// Minute volume in L
				minuteVolume = formatter.format(minTidalVolume*25/1000) + " - " + formatter.format(maxTidalVolume*30/1000) + " L";
				break;
			case 5:
				respiratoryRange = "20 - 25";
				heartRateRange = "65 - 110";
				bloodPressureRange = "95-110/60-75";
				minimumUrine = "> 80";
                bpHint = rs.getString(R.string.pediatricBloodpressureHint_1_10_y);;

				if (bladeSize == "NA") {
					bladeSize = "Macintosh size 2\nMiller size 2";
				}
				// Minute volume in L
				minuteVolume = formatter.format(minTidalVolume*25/1000) + " - " + formatter.format(maxTidalVolume*30/1000) + " L";
				break;
			case 6:
				respiratoryRange = "20 - 25";
				heartRateRange = "65 - 110";
				bloodPressureRange = "95-110/60-75";
				minimumUrine = "> 80";
                bpHint = rs.getString(R.string.pediatricBloodpressureHint_1_10_y);;

				if (bladeSize == "NA") {
					bladeSize = "Macintosh size 2-3\nMiller size 2";
				}
				// Minute volume in L
				minuteVolume = formatter.format(minTidalVolume*20/1000) + " - " + formatter.format(maxTidalVolume*25/1000) + " L";
				break;
			case 7:
				respiratoryRange = "14 - 22";
				heartRateRange = "60 - 95";
				bloodPressureRange = "100-120/60-75";
				minimumUrine = "> 80";
                bpHint = rs.getString(R.string.pediatricBloodpressureHint_1_10_y);;

				if (bladeSize == "NA") {
					bladeSize = "Macintosh size 2-3\nMiller size 2";
				}
				// Minute volume in L
				minuteVolume = formatter.format(minTidalVolume*20/1000) + " - " + formatter.format(maxTidalVolume*25/1000) + " L";
				break;
			case 8:
				respiratoryRange = "14 - 22";
				heartRateRange = "60 - 95";
				bloodPressureRange = "100-120/60-75";
				minimumUrine = "> 90";
                bpHint = rs.getString(R.string.pediatricBloodpressureHint_1_10_y);;

				if (bladeSize == "NA") {
					bladeSize = "Macintosh size 2-3\nMiller size 2";
				}
				// Minute volume in L
				minuteVolume = formatter.format(minTidalVolume*20/1000) + " - " + formatter.format(maxTidalVolume*25/1000) + " L";
				break;
			case 9:
				respiratoryRange = "14 - 22";
				heartRateRange = "60 - 95";
				bloodPressureRange = "100-120/60-75";
				minimumUrine = "> 90";
                bpHint = rs.getString(R.string.pediatricBloodpressureHint_1_10_y);;

				if (bladeSize == "NA") {
					bladeSize = "Macintosh size 2-3\nMiller size 2";
				}
				// Minute volume in L
				minuteVolume = formatter.format(minTidalVolume*20/1000) + " - " + formatter.format(maxTidalVolume*25/1000) + " L";
				break;
			case 10:
				respiratoryRange = "14 - 22";
				heartRateRange = "60 - 95";
				bloodPressureRange = "100-120/60-75";
				minimumUrine = "> 90";
                bpHint = rs.getString(R.string.pediatricBloodpressureHint_1_10_y);;

				if (bladeSize == "NA") {
					bladeSize = "Macintosh size 2-3\nMiller size 2";
				}
				// Minute volume in L
				minuteVolume = formatter.format(minTidalVolume*20/1000) + " - " + formatter.format(maxTidalVolume*25/1000) + " L";
				break;
			case 11:
				respiratoryRange = "14 - 22";
				heartRateRange = "60 - 95";
				bloodPressureRange = "100-120/60-75";
				minimumUrine = "> 90";
                // From 11 years the above-10 hint is used, matching the over-10 split in
                // recalculate().
                bpHint = rs.getString(R.string.pediatricBloodpressureHint_above_10_y);;
				if (bladeSize == "NA") {
					bladeSize = "Macintosh size 2-3\nMiller size 2";
				}
				// Minute volume in L
				minuteVolume = formatter.format(minTidalVolume*20/1000) + " - " + formatter.format(maxTidalVolume*25/1000) + " L";
				break;
			case 12:
				respiratoryRange = "14 - 22";
				minuteVolume = formatter.format((minTidalVolume * 15) / 1000) + " - " + formatter.format((maxTidalVolume * 20) / 1000) + " L";
				heartRateRange = "60 - 95";
				bloodPressureRange = "100-120/60-75";
				minimumUrine = "> 90";
                bpHint = rs.getString(R.string.pediatricBloodpressureHint_above_10_y);;
				if (bladeSize == "NA") {
					bladeSize = "Macintosh size 2-3\nMiller size 2";
				}
				// Minute volume in L
				minuteVolume = formatter.format(minTidalVolume*15/1000) + " - " + formatter.format(maxTidalVolume*20/1000) + " L";
				break;
			// Every age of 13 years or more, adults included, uses this case. Example:
			// airwayWeight 70 gives 420 * 12 / 1000 = 5.04 to 560 * 18 / 1000 = 10.08 L.
			default:
				respiratoryRange = "12 - 18";
				minuteVolume = formatter.format((minTidalVolume * 12) / 1000) + " - " + formatter.format((maxTidalVolume * 18) / 1000) + " L";
				heartRateRange = "55 - 85";
				bloodPressureRange = "110-135/65-85";
				minimumUrine = "> 90";
                bpHint = rs.getString(R.string.pediatricBloodpressureHint_above_10_y);;
				if (bladeSize == "NA") {
					bladeSize = "Macintosh size 3-4\nMiller 3-4";
				}
				break;
			}
		} else {
			// Premature patients have ageMonths 0 and ageDays -1, so they land in case 0 and are
			// told apart from newborns there.
			switch(this.ageMonths) {
			 case 0:
				 if(ageDays == -1){
					 // The weight is compared in grams: under 1000, 1000 to 2500, or above 2500.
					 if(weightKg*1000 < 1000)
						 oralTube = pair("2.5 U", "6 - 7");
					 else if(weightKg*1000 >= 1000 && weightKg*1000 <= 2500)
						 oralTube = pair("3.0", "7 - 9");
					 else
						 oralTube = pair("3.0 - 3.5 U", "7 - 9");
					 // Premature patients always get Miller size 0, set directly instead of only
					 // when the value is still "NA".
					 bladeSize = "Miller size 0";
					 respiratoryRange = "40 - 70";
					 // Minute volume in mL
					 minuteVolume = formatter.format(minTidalVolume*40) + " - " + formatter.format(maxTidalVolume*70) + " mL";
					 heartRateRange = "120 - 170";
					 bloodPressureRange = "55-75/35-45";
					 minimumUrine = "";
                     bpHint = rs.getString(R.string.pediatricBloodpressureHint_premature);
					 // Both branches of case 0 end in break, so control never falls through into
					 // case 1.
					 break;
				 } else {
					 // Newborns in their first 30 days get the same tube, rates and pressures as 1
					 // to 3 months, but a minimum urine of "> 60".
					 oralTube = pair("3.0 - 3.5", "9 - 10");
					 respiratoryRange = "35 - 55";
					 // Minute volume in mL
					 minuteVolume = formatter.format(minTidalVolume*35) + " - " + formatter.format(maxTidalVolume*55) + " mL";
					 heartRateRange = "100 - 150";
					 bloodPressureRange = "65-85/45-55";
					 minimumUrine = "> 60";
                     bpHint = "> 60";
					 break;
				 }
			 case 1:
			 case 2:
			 case 3:
				 oralTube = pair("3.0 - 3.5", "9 - 10");
				 respiratoryRange = "35 - 55";
				 // Minute volume in mL
				 minuteVolume = formatter.format(minTidalVolume*35) + " - " + formatter.format(maxTidalVolume*55) + " mL";
				 heartRateRange = "100 - 150";
				 bloodPressureRange = "65-85/45-55";
				 minimumUrine = "> 70";
                 bpHint = rs.getString(R.string.pediatricBloodpressureHint_infant); // Infant BP hint
				 break;
			 case 4:
			 case 5:
			 case 6:
				 oralTube = pair("3.0 - 3.5", "9 - 10");
				 respiratoryRange = "30 - 45";
				 // Minute volume in mL
				 minuteVolume = formatter.format(minTidalVolume*30) + " - " + formatter.format(maxTidalVolume*50) + " mL";
				 heartRateRange = "90 - 120";
				 bloodPressureRange = "70-90/50-65";
				 minimumUrine = "> 70";
                 bpHint = rs.getString(R.string.pediatricBloodpressureHint_infant); // Infant BP hint
				 break;
			 // Covers 7 to 11 months, since 12 months and over take the branch above.
			 default:
				 oralTube = pair("3.0 - 3.5", "9 - 10");
				 respiratoryRange = "25 - 40";
				 // Minute volume in mL
				 minuteVolume = formatter.format(minTidalVolume*25)+ " - " + formatter.format(maxTidalVolume*40) + " mL";
				 heartRateRange = "80 - 120";
				 bloodPressureRange = "80-100/55-65";
				 minimumUrine = "> 70";
                 bpHint = rs.getString(R.string.pediatricBloodpressureHint_infant); // Infant BP hint
				 break;
			}
			// Only the premature branch sets bladeSize, so every other patient under 12 months
			// gets Miller size 0-1 here.
			if(bladeSize == "NA"){
				bladeSize = "Miller size 0-1";
			}
		}
	}
	
	/**
	 * A patient of exactly adultAgeThreshold years still counts as a child.
	 */
	public boolean isChild(){
		// Example: with the threshold at 16, a 16-year-old is a child and a 17-year-old is not.
		return ageYears <= adultAgeThreshold;
	}

	
	/**
	 * Only stores the value; recalculate() never reads initialWeight.
	 */
	public void setInitialWeight(Double weightInput){
		this.initialWeight = weightInput;
	}
	
	/**
	 * Changes which conversion recalculate() applies to the same heightInput: an input of 165
	 * switched from cm to feet becomes about 5029 cm.
	 */
	public void setHeightUnit(int heightUnitIndex){
		this.heightUnitIndex = heightUnitIndex;
		recalculate();
	}
	
	public boolean isMale(){
		return male;
	}

	
	public int getAgeValue(){
		return ageValue;
	}	
	
	/**
	 * Changes which conversion recalculate() applies to the same weightInput: an input of 60
	 * switched from kg to lbs becomes about 27.2 kg.
	 */
	public void setWeightUnit(int weightUnitIndex){
		this.weightUnitIndex = weightUnitIndex;
		recalculate();
	}
	
	public int getAgeYears(){
		return ageYears;
	}
	
	/**
	 * Picks the weight for index 0 (actual), 1 (ideal), 2 (adjusted) or 3 (lean body weight, LBW). Any
	 * other index yields 0.0 with an empty label. The same ConversionState instance is filled and
	 * returned on every call, so a result kept from an earlier call changes too.
	 */
	public ConversionState buildWeightResult(int weightType){
		String unitName = "";
		Double value = 0.0;
		// Example: a 12-year-old asking for index 1 gets idealWeight labelled "IBW", and a
		// 9-year-old gets estimatedWeight labelled "estWeight".
		switch (weightType) {
		case 0:
			try {
				value = this.getWeightKg();
				unitName = weightLabels[0];
			} catch (ClassCastException e) {
				value = this.getWeightKg();
				unitName = weightLabels[0];
			}
			break;
			
		case 1:
			try {
				// Under 11 years the estimated weight is used instead, and premature patients
				// always get their actual weight.
				if (this.getAgeYears() < 11) {
					// Premature patients have ageYears 0, so they always take this path and get
					// weightKg labelled "TBW".
					if (this.getAgeUnit() == 3) {
						value = this.getWeightKg();
						unitName = weightLabels[0];
					} else {
						value = this.getEstimatedWeight();
						unitName = weightLabels[4];
					}
				} else {
					value = this.getIdealWeight();
					unitName = weightLabels[1];
				}
			} catch (ClassCastException e) {
				value = this.getWeightKg();
				unitName = weightLabels[0];
			}
			break;
			
		case 2:
			try {
				if (this.getAgeYears() < 11) {
					if (this.getAgeUnit() == 3) {
						value = this.getWeightKg();
						unitName = weightLabels[0];
					} else {
						value = this.getEstimatedWeight();
						unitName = weightLabels[4];
					}
				} else {
					value = this.getAdjustedWeight();
					unitName = weightLabels[2];
				}

			} catch (ClassCastException e) {
				value = this.getWeightKg();
				unitName = weightLabels[0];
			}
			break;
			
		case 3:
			try {
				if (this.getAgeYears() < 11) {
					if (this.getAgeUnit() == 3) {
						value = this.getWeightKg();
						unitName = weightLabels[0];
					}else{
						value = this.getEstimatedWeight();
						unitName = weightLabels[4];
					}
				} else {
					value = this.getLeanBodyWeight();
					unitName = weightLabels[3];
				}
			} catch (ClassCastException e) {
				value = this.getWeightKg();
				unitName = weightLabels[0];
			}
			break;
		}
		
		this.conversionState.setValue(value);
		this.conversionState.setWeightType(weightType);
		this.conversionState.setWeightLabel(unitName);
        // The comment carries the label of the input weight unit, while value is always in kg.
        this.conversionState.setComment(this.weightUnit);
		
		return this.conversionState;
	}
	
	public int getAgeUnit(){
		return this.ageUnit;
	}
	
	/**
	 * Returns 0 adult, 1 child, 2 infant, 3 premature, matching the order of ageGroupChars and
	 * ageGroupNames. In years, under 1 is infant and up to adultAgeThreshold is child, as in
	 * isChild(). Months and days use the same limits scaled by 12 and 365.
	 */
	public int getAgeGroupIndex(){
		int ageGroup;
		ageGroup = 3;
		if (this.ageUnit != 3){
			if (this.ageUnit == 1 || this.ageUnit == 2) {
				if (this.ageUnit == 1 && this.ageValue < 12)
                    return 2;
				// Example: 24 months gives 1; with the threshold at 16, months from 12 up to 203
				// count as child.
				if (this.ageUnit == 1 && this.ageValue >= 12 && this.ageValue < ((adultAgeThreshold + 1)*12))
					return 1;
				if (this.ageUnit == 1 && this.ageValue < 180)
					return 0;
				if (this.ageUnit == 2 && this.ageValue < 365)
					return 2;
				// With the threshold at 16, this covers 365 to 6204 days.
				if (this.ageUnit == 2 && this.ageValue >= 365 && this.ageValue < ((adultAgeThreshold + 1) * 365))
					return 1;
				if (this.ageUnit == 2 && this.ageValue > (5475))
					return 0;
			}
			if(this.ageUnit == 0){
				// A year value of zero or below counts as infant.
				if(this.ageValue < 1){
					return 2;
				}
				if(this.ageValue <= adultAgeThreshold) {
					return 1;
				}
			}
			// Any age not caught above is adult: 17 years gives 0, while 16 years gives 1 and 200
			// days gives 2.
			ageGroup = 0;
		}
		return ageGroup;
	}

	public int getAdultAgeThreshold() {
		return adultAgeThreshold;
	}

	/**
	 * Decides from ageYears instead of ageValue, so 18 months gives ageYears 1 and the child name.
	 * The names are null for a patient built with the default constructor.
	 */
	public String getAgeGroupName(){
		if (this.ageUnit == 3){
			return ageGroupNames[3];
		} else {
			if (this.ageYears < 1) {
				return ageGroupNames[2];
			} else if (this.ageYears <= adultAgeThreshold)
				return ageGroupNames[1];
			else
				return ageGroupNames[0];
		}
	}
	
	/**
	 * The height as entered, in the unit of heightUnitIndex; getHeightCm() gives the converted
	 * value.
	 */
	public Double getHeight(){
		return heightInput;
	}
	
	public int getHeightUnitIndex(){
		return heightUnitIndex;
	}
	
	public Double getHeightCm(){
		return heightCm;
	}
	
	public double getAirwayWeight() {
		return airwayWeight;
	}

	
	public double getOrWeight() {
		return orWeight;
	}

	
	public String getAirwayWeightLabel() {
		return airwayWeightLabel;
	}

	
	public String getOrWeightLabel() {
		return orWeightLabel;
	}

	
	/**
	 * In the input's unit when set by the constructor; reset() sets it to 60.0.
	 */
	public Double getInitialWeight() {
		return initialWeight;
	}
	
	
	public Double getEstimatedWeight(){
		return this.estimatedWeight;
	}
	
	/**
	 * In the unit of weightUnitIndex; getWeightKg() gives the converted value.
	 */
	public Double getWeightInput(){
		return weightInput;
	}
	
	/**
	 * Updated by recalculate() only for weight unit indexes 0 and 1.
	 */
	public Double getWeightKg(){
		return weightKg;
	}
	
	public Double getWeightToUse(){
		return weightToUse;
	}
	
	public void setWeightToUse(Double weight){
		this.weightToUse = weight;
	}
	
	public Double getBmi(){
		return bmi;
	}
	
	public Double getIdealWeight(){
		return idealWeight;
	}
	
	public Double getLeanBodyWeight() {
		return leanBodyWeight;
	}
	
	public Double getAdjustedWeight(){
		return adjustedWeight;
	}
	
	public Double getBsa(){
		return bsa;
	}
	

	/**
	 * Same formula as the bsa stored by recalculate(), evaluated on the current fields without
	 * storing the result. Example: 165 cm and 60 kg give about 1.66 m².
	 */
	public Double computeBsa(){
		return 0.0071840002201497555*Math.pow(this.heightCm, 0.7250000238418579)*Math.pow(this.weightKg, 0.42500001192092896);
	}


}
