/*
 * Pairs a response code with a readable message looked up through ActivityResultHandler. A
 * non-blank caller message is kept with the lookup appended, as in "Failed (response: …)".
 */
package com.obvozo.aneiv.ng.lite;

public class OperationResult {
    int mResponse;
    String mMessage;

    public OperationResult(int response, String message) {
        mResponse = response;
        if (message == null || message.trim().length() == 0) {
            mMessage = ActivityResultHandler.getResponseMessage(response);
        }
        else {
            mMessage = message + " (response: " + ActivityResultHandler.getResponseMessage(response) + ")";
        }
    }
    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
