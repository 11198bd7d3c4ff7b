/*
 * Wraps the Mobile Ads SDK behind one shared instance. The instance starts the SDK, adds a bottom
 * banner to an activity's content view, and loads rewarded ads, handing each loaded ad to a
 * RewardLoadCallback. Every ad load builds a fresh, empty AdRequest. The purchase check only asks
 * whether the key package is installed on the device. The public static adsEnabled flag starts
 * true, and callers read and change it.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.location.LocationListener;

import app.common.AppLog;
import app.common.AppUtils;

/**
 * Banner and rewarded ads, and the purchase check: the paid key app turns ads off.
 */
public final class AdManager implements LocationListener {

    private static final String TAG = AdManager.class.getName();

    /** The paid key app that the buy links name. */
    private static final String KEY_PACKAGE = "cz.evtevo.dvbtmapeu.key";

    private static final AdManager INSTANCE = new AdManager();

    /**
     * Mutable and shared by every caller; after the initial true, nothing in this class reads or
     * writes it.
     */
    public static boolean adsEnabled = true;

    private AdManager() {
    }

    public static AdManager getInstance() {
        return INSTANCE;
    }

    /**
     * Tablets, meaning a smallest width of at least 600dp per AppUtils.isTablet, get LARGE_BANNER;
     * phones get the standard BANNER.
     */
    public static AdSize getAdSize(Activity activity) {
        return AppUtils.isTablet(activity) ? AdSize.LARGE_BANNER : AdSize.BANNER;
    }

    public void initialize(Context context) {
        MobileAds.initialize(context);
    }

    /**
     * True when the paid key app is installed.
     */
    public boolean isAdsAllowed(Context context) {
        try {
            // Flags 0 asks for no extra package details, because only whether the lookup succeeds
            // matters; a missing package throws NameNotFoundException, which maps to false.
            context.getPackageManager().getPackageInfo(KEY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Puts a banner at the bottom of the activity's content.
     */
    public void installBannerAd(Activity activity, AdSize size) {
        AdView adView = new AdView(activity);
        adView.setAdSize(size);
        // The AdView goes straight into the android.R.id.content frame with bottom,
        // centre-horizontal gravity, so it sits over the activity's layout rather than taking
        // space from it; calling this twice adds two banners.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(adView, params);
        adView.loadAd(newRequest());
    }

    public void loadRewardedVideo(Activity activity, final RewardLoadCallback callback) {
        RewardedAd.load(activity, newRequest(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                callback.onRewardLoaded(rewardedAd);
            }

            @Override
            public void onAdFailedToLoad(String error) {
                // A failed load only writes a warning; the callback is never called, so a caller
                // waiting for onRewardLoaded hears nothing.
                AppLog.warn(TAG, "Rewarded ad not loaded: " + error);
            }
        });
    }

    private AdRequest newRequest() {
        return new AdRequest.Builder().build();
    }

    @Override
    public void onLocationChanged(Location location) {
        AppLog.debug(TAG, "Location for ads " + location);
    }
}
