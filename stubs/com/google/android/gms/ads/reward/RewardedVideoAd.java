// Stand-in for Google Mobile Ads' RewardedVideoAd: loads at once, and showing it opens, starts
// and closes it without a reward. Only a test's own call of rewardNextShowing() makes the next
// showing grant one.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    private static boolean rewardNextShowing;

    private RewardedVideoAdListener listener;
    private AdRequest lastAdRequest;
    private boolean loaded;

    /** Test hook: the next showing calls onRewarded before the ad closes. Never called by the app. */
    public static void rewardNextShowing() {
        rewardNextShowing = true;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /** Loaded at once; D_() is called on the main looper. */
    public void loadAd(String adUnitId, AdRequest request) {
        lastAdRequest = request;
        loaded = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loaded && listener != null) {
                    listener.D_();
                }
            }
        });
    }

    /** Whether an ad is loaded. */
    public boolean a() {
        return loaded;
    }

    /** Shows the loaded ad: opened, started, (rewarded only if a test asked for it), closed. */
    public void b() {
        if (!loaded) {
            return;
        }
        loaded = false;
        final RewardedVideoAdListener shown = listener;
        final boolean rewarded = rewardNextShowing;
        rewardNextShowing = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shown == null) {
                    return;
                }
                shown.E_();
                shown.b();
                if (rewarded) {
                    shown.onRewarded(new RewardItem() {
                    });
                }
                shown.C_();
            }
        });
    }

    /** Resume. */
    public void a(Context context) {
    }

    /** Pause. */
    public void b(Context context) {
    }

    /** Destroy: the listener is dropped and no ad stays loaded. */
    public void c(Context context) {
        listener = null;
        loaded = false;
    }

    /** The request of the last loadAd call; for tests to read back. */
    public AdRequest getLastAdRequest() {
        return lastAdRequest;
    }
}
