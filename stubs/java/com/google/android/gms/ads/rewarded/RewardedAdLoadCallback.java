package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for the ad SDK's load callback (no registry serves the ad SDK).
 */
public abstract class RewardedAdLoadCallback {
    public abstract void onAdLoaded(RewardedAd rewardedAd);

    /**
     * SDK passes a LoadAdError, not a String.
     */
    public abstract void onAdFailedToLoad(String error);
}
