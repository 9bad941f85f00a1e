package cz.calvotra.stavyaprutoky;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the banner shown in the ad card of the detail and map screens. Callers show it only while
 * AppPreferences.getAdsDisabled is 0.
 */
public class AdsHelper {

    /**
     * A banner for the given ad unit, as wide as the window in dp.
     */
    public static AdView createAdView(Context context, String adUnitId, WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int widthDp = (int) (metrics.widthPixels / metrics.density);

        AdView adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, widthDp));
        return adView;
    }

    /**
     * Devices that get test ads instead of live ones.
     */
    public static List<String> getTestDeviceIds() {
        return Arrays.asList(AdRequest.DEVICE_ID_EMULATOR);
    }
}
