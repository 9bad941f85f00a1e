// Stand-in for the Google Mobile Ads SDK (not served by any registry here): one ad request.
package com.google.android.gms.ads;

public class AdRequest {
    /** Test device id that stands for every emulator. */
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
