// Stand-in for the Google Mobile Ads SDK (not served by any registry here): a banner view. It fetches
// nothing; once an ad is loaded it shows a plain placeholder banner of its size until it is destroyed.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private boolean loaded;
    private boolean paused;
    private boolean destroyed;
    private final TextView banner;

    public AdView(Context context) {
        super(context);
        banner = new TextView(context);
        banner.setText("Reklama");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.rgb(255, 224, 130));
        banner.setVisibility(GONE);
        addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        float density = getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (adSize.getHeight() * density));
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void loadAd(AdRequest request) {
        if (destroyed) return;
        loaded = true;
        banner.setVisibility(VISIBLE);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        banner.setVisibility(GONE);
    }
}
