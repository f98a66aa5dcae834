// Stand-in for the in-app billing result (billing.util.IabResult of the Play in-app billing
// sample): a response code of the billing stand-in (IabHelper) and its message. Only the members
// the app calls.
package com.nortaria.android.billing.util;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
