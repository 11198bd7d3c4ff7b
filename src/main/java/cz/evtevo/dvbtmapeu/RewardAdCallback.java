package cz.evtevo.dvbtmapeu;

import com.google.android.gms.ads.rewarded.RewardedAd;

import app.ads.RewardAdController;
import app.ads.RewardLoadCallback;

/**
 * Callback to ad manager loader. Show Reward Video ad immediately
 */
class RewardAdCallback implements RewardLoadCallback {

    final DVBTMap map;
    final String channelId;


    RewardAdCallback(DVBTMap dvbtMap, String transmitterId) {
        this.map = dvbtMap;
        this.channelId = transmitterId;
    }

    @Override
    public void onRewardLoaded(RewardedAd rewardedAd) {
        // Show video when reward ad is loaded
        map.rewardedAd = new RewardAdController(rewardedAd);
        map.rewardedAd.showRewardedAd(map, new RewardEarnedListener(this));
    }
}
