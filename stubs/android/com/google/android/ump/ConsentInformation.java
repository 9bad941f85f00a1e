/*
 * Stand-in for the UMP consent SDK (not the library). No consent service can be reached here, so an
 * info update finds that no consent is required; until one has run (or after reset) ads may not be
 * requested.
 */
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {

    public static final int UNKNOWN = 0;
    public static final int NOT_REQUIRED = 1;

    private int consentStatus = UNKNOWN;

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        consentStatus = NOT_REQUIRED;
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public boolean canRequestAds() {
        return consentStatus == NOT_REQUIRED;
    }

    public void reset() {
        consentStatus = UNKNOWN;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
