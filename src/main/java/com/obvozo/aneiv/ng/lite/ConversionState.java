package com.obvozo.aneiv.ng.lite;

/**
 * This is a plain holder; fields start as zero or empty strings, never null unless a setter passes
 * null.
 */
public class ConversionState {
	private double value = 0;
	private String unitName = "";
	private int unitIndex = 0;
	private String comment = "";
	public double getValue() {
		return value;
	}
	public void setValue(double value) {
		this.value = value;
	}
	public void setUnitIndex(int unitIndex) {
		this.unitIndex = unitIndex;
	}
	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public int getUnitIndex() {
		return unitIndex;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public String getUnitName() {
		return unitName;
	}	
}
