/*
 * Cleans a typed decimal string so it can be parsed: commas become dots, all whitespace is removed
 * and a leading dot gets a zero. parseValue keeps the raw input, so isChanged and isEmpty then
 * report on the cleaned result.
 */
package com.obvozo.aneiv.ng.lite;

/**
 * Decimal input parser
 */
public class DecimalInputParser {

    private String value = "";
    private String originalValue = "";
    private boolean nullValueAllowed = false;

    public DecimalInputParser() {
        value = "";
        originalValue = "";
    }

    private String normalize(String inputValue) {
        // Example: " 1,5" gives "1.5" and ",5" gives "0.5"; inputValue must not be null, since
        // replace is called on it.
        value = inputValue.replace(",", ".").trim();
        value = value.replaceAll("\\s+", "");  //remove all spaces
        if (value.startsWith(".")) {
            value = "0" + value;
        }
        if (value.compareTo(".") == 0) {
            value = "0.";
        }
        return value;
    }

    public String parseValue(String inputValue, boolean nullValueAllowedParam) {
        originalValue = inputValue;
        value = normalize(inputValue);
        // Blank input becomes "" when null values are allowed, else "0".
        if (value.compareTo("") == 0) {
            if (nullValueAllowedParam) {
                value = "";
            } else {
                value = "0";
            }
        }
        return value;
    }
    public boolean isChanged() {
        if (value.compareTo(originalValue) == 0) {
            return false;
        }
        return true;
    }
    public boolean isEmpty() {
        if (value.length() == 0) {
            return true;
        }
        return false;
    }
}
