/*
 * Pairs a response code with text for the billing listeners.
 */
package com.torlalia.unzipfiles.sub.helper;

/** The outcome of a billing operation: the store's response code (0 is success) and what it means. */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /**
     * Every code but 0 is a failure, the helper's negative codes included.
     */
    public boolean isFailure() {
        return response != IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
