/*
 * Holds one rewarded ad that has already loaded and shows it over the given activity, passing on
 * the listener that the SDK calls when the user earns the reward.
 */
package app.ads;

import android.app.Activity;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardedAd;

/**
 * Shows a loaded rewarded ad.
 */
public class RewardAdController {

    private final RewardedAd rewardedAd;

    public RewardAdController(RewardedAd rewardedAd) {
        this.rewardedAd = rewardedAd;
    }

    public void showRewardedAd(Activity activity, OnUserEarnedRewardListener listener) {
        rewardedAd.show(activity, listener);
    }
}
