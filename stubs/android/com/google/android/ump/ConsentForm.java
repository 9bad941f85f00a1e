/* Stand-in for the UMP consent SDK (not the library): the consent form's dismissal callback. */
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
