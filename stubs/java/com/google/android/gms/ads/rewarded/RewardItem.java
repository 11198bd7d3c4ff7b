package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for the ad SDK's RewardItem (no registry serves the ad SDK): the app reads nothing of it.
 */
public final class RewardItem {
}
