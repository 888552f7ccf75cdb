// Stand-in for Google Mobile Ads' RewardedVideoAdListener.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {

    /** Loaded. */
    void D_();

    /** Opened. */
    void E_();

    /** Started. */
    void b();

    /** Closed. */
    void C_();

    /** Left the application. */
    void c();

    /** Completed. */
    void e();

    void onRewarded(RewardItem rewardItem);

    void onRewardedVideoAdFailedToLoad(int errorCode);
}
