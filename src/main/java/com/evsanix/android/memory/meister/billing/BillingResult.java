package com.evsanix.android.memory.meister.billing;

/**
 * Represents the result of a in-app billing operation.
 * A result is a combination of response code and message.
 */
public class BillingResult {
    int responseCode;
    String message;

    public BillingResult(int responseCode, String message) {
        this.responseCode = responseCode;
        // A null or blank message is replaced by the code's description; otherwise the description
        // follows the message in parentheses.
        if (message == null || message.trim().length() == 0) {
            this.message = BillingHelper.getResponseDescription(responseCode);
        } else {
            this.message = message + " (response: " + BillingHelper.getResponseDescription(responseCode) + ")";
        }
    }
    public String getMessage() { return message; }
    // response code 0 means the operation succeeded
    public boolean isSuccess() { return responseCode == 0; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + getMessage(); }
}
