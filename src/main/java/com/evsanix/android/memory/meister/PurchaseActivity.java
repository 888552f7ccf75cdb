/*
 * Shows the purchase screen: a real purchase is handed back to the caller as RESULT_PURCHASED,
 * while a watched rewarded video grants a seven-day limited full mode saved directly to
 * preferences. onCreate reads the license and starts loading the video; onResume picks the status
 * text from the license and, for a time-limited one, attaches a RemainingTimeUpdater to the
 * background loop so the countdown refreshes each tick. videoShown marks that a video is playing,
 * so onPause and onResume keep the running loop and ad state instead of tearing them down and
 * rebuilding them.
 */
package com.evsanix.android.memory.meister;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.evsanix.android.memory.meister.decoding.TextViewStyler;
import com.evsanix.android.memory.meister.view.BackgroundLoop;
import com.evsanix.android.memory.meister.view.MyButton;

public class PurchaseActivity extends AppCompatActivity implements RewardedVideoAdListener {

    /**
     * Non-null only while a limited license runs; it is rebuilt on each resume.
     */
    RemainingTimeUpdater countdownUpdater;
    /**
     * Set in doVideo and cleared at the end of onResume.
     */
    boolean videoShown;
    TextView stateText, titleText;
    ImageView backgroundView;
    MyButton videoButton;

    TrialLicense fullModeState;

    BackgroundLoop animationController;

    private void applyTextStyle(final TextView txt) {
        TextViewStyler.applyShadowedStyle(txt);
    }

    /**
     * Restarts the license from now with the given days, overwriting any earlier period, persists
     * it and attaches a countdown updater if none exists yet.
     */
    private void saveLimitedFullMode(final int days) {
        fullModeState.startTime = System.currentTimeMillis();
        fullModeState.days = days;
        SharedPreferences preferences = getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(AppSettings.fullStateKey, fullModeState.toString());
        edit.apply();
        if (countdownUpdater == null) {
            countdownUpdater = new RemainingTimeUpdater();
            if (animationController != null) {
                animationController.addListener(countdownUpdater);
            }
        }
        Log.i("PurchaseActivity", " safeLimitedFullState by" + days + " days!");

    }

    /*
    Rewarded ad implementation
     */
    private void loadRewardedVideo() {
        Log.i("PurchaseActivity", "loadRewardedVideoAd loading...");
        // The video button stays disabled until D_ reports the video loaded.
        videoButton.setEnabled(false);
        AdManager.getInstance(this).loadRewardedVideo(this);
    }

    @Override
    public void C_() {
        Log.i("PurchaseActivity", "RewardedVideoAd closed!");
        // Requests the next video right after closing.
        loadRewardedVideo();
    }

    @Override
    public void D_() {
        videoButton.setEnabled(true);
        Log.i("PurchaseActivity", "RewardedVideoAd loaded!");
    }

    @Override
    public void E_() {

    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        Log.i("PurchaseActivity", "RewardedVideoAd finished successfully!");
        loadRewardedVideo();
        // Each completed video grants 7 days counted from now.
        saveLimitedFullMode(7);
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void b() {

    }

    @Override
    public void c() {

    }

    /**
     * No billing runs here; MainActivity maps this result to its purchase flow.
     */
    public void doPurchase(View view) {
        setResult(MainActivity.RESULT_PURCHASED);
        finish();
    }

    public void doVideo(View view) {
        Log.i("PurchaseActivity",
                "RewardedVideoAd start to show!");
        // Set before showing, so the pause caused by the video keeps the loop alive.
        videoShown = true;
        AdManager.getInstance(this).showRewardedVideo();
    }

    @Override
    public void e() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // translucent status, dither, fullscreen, keep screen on, blur behind, allow lock while screen on
        getWindow().addFlags(67114117);
        setContentView(R.layout.activity_purchase);
        AppSettings.loadFont(this);


        backgroundView = (ImageView) findViewById(R.id.backgroundView);

        final SharedPreferences sharedPreferences = getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);

        fullModeState = new TrialLicense(sharedPreferences.getString(AppSettings.fullStateKey, null));

        applyTextStyle((TextView) findViewById(R.id.purchase_benefit_level_txt));
        applyTextStyle((TextView) findViewById(R.id.purchase_benefit_leaderboard_txt));
        applyTextStyle((TextView) findViewById(R.id.purchase_benefit_noadd_txt));
        applyTextStyle((TextView) findViewById(R.id.purchase_benefit_multi_nearby_txt));
        TextViewStyler.applyShadowedStyle((TextView) findViewById(R.id.btn_video_txt));
        TextViewStyler.applyShadowedStyle((TextView) findViewById(R.id.btn_pay_txt));


        stateText = (TextView) findViewById(R.id.purchase_state);
        TextViewStyler.applyColor(Color.DKGRAY, stateText);

        titleText = (TextView) findViewById(R.id.purchase_title);
        TextViewStyler.applyShadowedStyle(titleText);

        titleText.setTextSize(AppSettings.textSize * 1.5f);
        titleText.setTextColor(Color.DKGRAY);

        videoShown = false;
        videoButton = (MyButton) findViewById(R.id.btn_video);
        loadRewardedVideo();
    }

    @Override
    protected void onDestroy() {
        if (animationController != null) {
            animationController.stopLoop();
        }
        animationController = null;
        AdManager.getInstance(this).destroyRewardedVideo();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // During a video the loop and ad state stay as they are.
        if (!videoShown) {
            if (animationController != null) {
                animationController.stopLoop();
            }
            animationController = null;
            AdManager.getInstance(this).pauseRewardedVideo();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first so only a license with time remaining gets an updater below.
        countdownUpdater = null;

        if (!fullModeState.isActive()) {
            stateText.setText("You are currently in limited freeware mode!");
        } else if (fullModeState.isActive() && fullModeState.hasTimeRemaining()) {
            countdownUpdater = new RemainingTimeUpdater();
        } else {
            stateText.setText("You are already in permant FULL game mode!\nEnjoy your game.");
        }
        if (!videoShown) {
            AdManager.getInstance(this).resumeRewardedVideo();
            if (animationController != null) {
                animationController.stopLoop();
            }
            // Builds a fresh loop, passing the updater, which may be null.
            animationController = AnimationManager.getInstance(this)
                    .animateCard(backgroundView, countdownUpdater);


        } else {
            if (countdownUpdater != null) {
                // Returning from a video reuses the running loop, which only needs the updater.
                animationController.addListener(countdownUpdater);
            }
        }
        videoShown = false;
        // After the crossfade the texts are set according to whether the license is permanent.
        AnimationManager.getInstance(this).crossfade(3000,
                findViewById(R.id.purchase_view_benefits),
                1000,
                findViewById(R.id.purchase_view_buttons),
                new AnimationManager.EmptyAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (fullModeState.isActive() && !fullModeState.hasTimeRemaining()) {
                            stateText.setText("FULL game mode already enabled.");
                        } else {
                            titleText.setText("To enable FULL game push buttons below.");
                        }
                    }
                });
    }

    /**
     * Countdown Updater that updates remaining time of limited full mode activation.
     */
    class RemainingTimeUpdater extends BackgroundLoop.EmptyLifecycleListener {

        @Override
        public void onTick() {
            long remaining = fullModeState.getRemainingMillis();

            // Splits the remaining time; for example 93,784,000 ms gives 1 day, then 7,384,000 ms
            // gives 2 hours, then 184,000 ms gives 3 minutes and 4 seconds.
            final int days = (int) (remaining / (1000 * 60 * 60 * 24));
            remaining = remaining % (1000 * 60 * 60 * 24);
            final int hours = (int) (remaining / (1000 * 60 * 60));
            remaining = remaining % (1000 * 60 * 60);
            final int minutes = (int) (remaining / (1000.0 * 60));
            final int seconds = (int) (remaining % (1000 * 60) / 1000.0);
            // Text is set through post so it runs on the UI thread.
            stateText.post(new Runnable() {
                @Override
                public void run() {
                    stateText.setText("Your limited FULL game period ends in " +
                            days + " days " +
                            TextViewStyler.padNumber(hours, 2) + ":" +
                            TextViewStyler.padNumber(minutes, 2) + ":" +
                            TextViewStyler.padNumber(seconds, 2) + ".");
                }
            });
        }
    }
}
