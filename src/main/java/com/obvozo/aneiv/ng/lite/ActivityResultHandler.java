/*
 * Turns an integer response code into a fixed English message for display: codes 0 to 8 have their
 * own text, and every other value, negative ones included, is reported with the number itself.
 */
package com.obvozo.aneiv.ng.lite;

/**
 * Stand-in for the billing helper: it only names the response codes that OperationResult shows.
 * Nothing here can be bought, so no code means that a purchase went through.
 */
public class ActivityResultHandler {

    public static String getResponseMessage(int code) {
        switch (code) {
            case 0:
                return "OK, but nothing was purchased";
            case 1:
                return "User cancelled";
            case 2:
                return "Service unavailable";
            case 3:
                return "Billing unavailable";
            case 4:
                return "Item unavailable";
            case 5:
                return "Developer error";
            case 6:
                return "Error";
            case 7:
                return "Item already owned";
            case 8:
                return "Item not owned";
            default:
                // Example: 12 gives "Unknown response 12".
                return "Unknown response " + code;
        }
    }
}
