package cz.evtevo.dvbtmapeu;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * Listener for reward video, loads the coverage map once the reward is earned
 */
class RewardEarnedListener implements OnUserEarnedRewardListener {

    final RewardAdCallback callback;

    RewardEarnedListener(RewardAdCallback dvbtmapCallback) {

        this.callback = dvbtmapCallback;
    }

    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        // The coverage map is loaded only when the reward is earned. Closing the video early loads
        // nothing.
        callback.map.rewardAndLoadMap(callback.channelId);
    }
}
