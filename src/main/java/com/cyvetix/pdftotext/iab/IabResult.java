/*
 * Holds the response code and message of one billing operation, with success meaning exactly
 * response 0.
 */
package com.cyvetix.pdftotext.iab;

/** Outcome of a billing operation: 0 is success; other store codes (7 = already owned) and the helper's own
 *  negative codes (-1005 = user cancelled) are failures. */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        // Only 0 counts as success; every other code, positive or negative, is a failure.
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
