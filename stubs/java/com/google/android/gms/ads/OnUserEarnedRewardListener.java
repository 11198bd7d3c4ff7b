package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * Stand-in for the ad SDK's reward listener (no registry serves the ad SDK).
 */
public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
