package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad SDK's banner view (no registry serves the ad SDK): a plain visible box
 * labelled "Ad", of the banner's size.
 */
public class AdView extends TextView {

    private AdSize adSize = AdSize.BANNER;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(0xFFFFE082);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Only sizes the box by dp times density, so 320 dp at density 2 is 640 px. The SDK's AdView
     * fetches an ad and throws without an ad unit id.
     */
    public void loadAd(AdRequest request) {
        float density = getResources().getDisplayMetrics().density;
        setWidth((int) (adSize.getWidth() * density));
        setHeight((int) (adSize.getHeight() * density));
    }
}
