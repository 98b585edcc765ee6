/*
 * Mutable holder for a converted numeric value with a weight label, an integer weight type and a
 * comment, each defaulting to zero or an empty string; every field has a setter, and all but the
 * comment have a getter.
 */
package com.obvozo.aneiv.ng.lite;

public class ConversionState {
	private double value = 0;
	private String weightLabel = "";
	private int weightType = 0;
	private String comment = "";
	public double getValue() {
		return value;
	}
	public void setValue(double value) {
		this.value = value;
	}
	public void setWeightType(int weightType) {
		this.weightType = weightType;
	}
	public void setWeightLabel(String weightLabel) {
		this.weightLabel = weightLabel;
	}

	public int getWeightType() {
		return weightType;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public String getWeightLabel() {
		return weightLabel;
	}	
}
