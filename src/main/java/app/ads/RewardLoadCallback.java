package app.ads;

import com.google.android.gms.ads.rewarded.RewardedAd;

/**
 * Told when a rewarded ad has loaded.
 */
public interface RewardLoadCallback {
    /**
     * Called only on success; there is no failure counterpart.
     */
    void onRewardLoaded(RewardedAd rewardedAd);
}
