/*
 * Wraps the Google Mobile Ads SDK behind one shared instance that holds a context, a
 * rewarded-video ad object and an interstitial ad object. Every getInstance call rereads the
 * stored consent state and rebuilds the static request extras. Every ad request built here
 * attaches those extras, so a consent change reaches the next request made after a getInstance
 * call. loadInterstitial creates the interstitial object that showInterstitial works on, so it has
 * to be called first.
 */
package com.evsanix.android.memory.meister;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdManager {

    /**
     * Created lazily by the first getInstance call; later calls reuse it and keep the context
     * passed that first time.
     */
    static AdManager instance;
    /**
     * Network extras shared by every request builder in this class; they are replaced, not edited,
     * on each getInstance call.
     */
    static Bundle adExtras;
    static int gdprConsent;

    Context context;
    RewardedVideoAd rewardedAd;
    InterstitialAd interstitialAd;

    public interface AdFinishedListener {
        void onFinished( );
    }

    public AdManager( Context context) {

        this.context = context;
    }

    /**
     * Only the first call constructs the instance, but every call reads the consent value,
     * defaulting to 0 when the key is missing. A stored value of 1 therefore gives the string "1"
     * for npa on the next request.
     */
    public static AdManager getInstance(Context context) {
        if ( instance == null ) {
            instance = new AdManager(context);
        }
        SharedPreferences settings = context.getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);
        gdprConsent = settings.getInt(AppSettings.gdprStateKey, 0);
        adExtras = new Bundle();
        // "npa" and "max_ad_content_rating" are AdMob network extras: the first asks for
        // non-personalized ads, the second limits ad content to the G rating.
        adExtras.putString("npa", ""+gdprConsent);
        Log.i( "AdManager", "prepare ad with gdpr state"+gdprConsent );
        adExtras.putString("max_ad_content_rating", "G");

        return instance;
    }

    public void initialize() {
        MobileAds.initialize( context, IdConfig.AdUnitIds.getBannerAdUnitId());

    }

    /**
     * One rewarded-video object is reused across calls; each call replaces its listener and starts
     * a new load with the current extras.
     */
    public void loadRewardedVideo( RewardedVideoAdListener callback ) {
        if( this.rewardedAd == null ) {
            this.rewardedAd = MobileAds.getRewardedVideoAdInstance(context);
        }
        String id = IdConfig.AdUnitIds.getNativeAdUnitId();
        this.rewardedAd.setRewardedVideoAdListener(callback);
        this.rewardedAd.loadAd(id, new AdRequest.Builder()
                .a(AdMobAdapter.class, adExtras).a( true ).build());
        if( AppSettings.aiAllowed ) {
            Log.i("AdManager", "loadRewardedVideo on id " + id);
        }
    }


    /**
     * The listener installed here passes the caller's callback to the override c(), which then
     * requests a fresh interstitial with the current extras, so another ad starts loading for the
     * next show.
     */
    public void showInterstitial(final AdFinishedListener listener) {
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void b() {
                super.b();
            }

            @Override
            public void c() {
                listener.onFinished();
                interstitialAd.loadAd(new AdRequest.Builder().a(AdMobAdapter.class,adExtras).a( true ).build());
            }
        });

        if (interstitialAd.a())
            interstitialAd.show();
        else {
            // When the check above fails, the callback runs at once so the caller is not left
            // waiting.
            Log.e("TAG", "The interstitial wasn't loaded yet.");
            // invoke listener if ad flaw
            listener.onFinished();
        }
    }

    public void showRewardedVideo() {
        if( this.rewardedAd.a() ) {
            this.rewardedAd.b();
        }
    }

    /**
     * Each call replaces any earlier interstitial object with a new one and starts loading it.
     */
    public void loadInterstitial() {
        this.interstitialAd = new InterstitialAd(context);
        this.interstitialAd.setAdUnitId(IdConfig.AdUnitIds.getInterstitialAdUnitId());
        this.interstitialAd.loadAd(new AdRequest.Builder().a(AdMobAdapter.class,adExtras).a( true ).build());

    }

    /**
     * These three lifecycle forwarders do nothing until loadRewardedVideo has created the rewarded
     * object; after that they pass the stored context to it.
     */
    public void pauseRewardedVideo() {
        if( this.rewardedAd != null ) {
            this.rewardedAd.b(context);
        }
    }

    public void resumeRewardedVideo() {
        if( this.rewardedAd != null ) {
            this.rewardedAd.a(context);
        }
    }

    public void destroyRewardedVideo() {
        if( this.rewardedAd != null ) {
            this.rewardedAd.c(context);
        }
    }

}
