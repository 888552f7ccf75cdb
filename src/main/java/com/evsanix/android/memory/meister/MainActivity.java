/*
 * Runs the main menu: onCreate seeds first-start preferences, styles the texts, starts billing,
 * ads, scores, sound and consent setup, and reads the stored full-mode license. Menu handlers play
 * a click, spin the tapped view and only then launch the target screen for a result.
 * onActivityResult turns the returned result codes into dialogs, follow-up screens, purchase
 * grants or revocations and high-score updates. onResume builds a BackgroundLoop that drives a
 * color-cycling background and a random button pulser; onPause, onDestroy and doExit stop it and
 * release the wake lock. Purchase state lives in shared preferences and is mirrored in
 * fullModeState and in the pay button's visibility.
 */
package com.evsanix.android.memory.meister;

import android.animation.Animator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evsanix.android.memory.meister.audio.SoundEffectManager;
import com.evsanix.android.memory.meister.billing.Inventory;
import com.evsanix.android.memory.meister.billing.Purchase;
import com.evsanix.android.memory.meister.campaign.PlayerProfile;
import com.evsanix.android.memory.meister.decoding.TextViewStyler;
import com.evsanix.android.memory.meister.nearby.NearbyGameManager;
import com.evsanix.android.memory.meister.score.Score;
import com.evsanix.android.memory.meister.score.ScoreActivity;
import com.evsanix.android.memory.meister.score.ScoreStore;
import com.evsanix.android.memory.meister.view.BackgroundLoop;
import com.evsanix.android.memory.meister.view.ColorCycleAnimation;
import com.evsanix.android.memory.meister.view.ConvertibleImageButton;
import com.evsanix.android.memory.meister.view.SizeChangeable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class MainActivity extends AppCompatActivity {

    /**
     * Result codes of external Activities called from this one.
     */
    public static int RESULT_SCORE = 11,
            RESULT_OPEN_PURCHASE = 22,
            RESULT_DATA_ERROR = 33,
            RESULT_PURCHASED = 44,
            RESULT_SETTINGS = 55,
            RESULT_BILLING_RESET = 999,
            RESULT_TIMEOUT = 66,
            RESULT_GAME_FULL = 77,
            RESULT_NAME_TAKEN = 88;
    /**
     * Like the codes above, this value is distinct from every other code, so at most one branch in
     * onActivityResult matches a given result.
     */
    public static int RESULT_VERSION_CONFLICT = 110;
    /**
     * Spun back in on every resume.
     */
    View logoView;
    ImageView backgroundView;
    /**
     * Holds a running loop or null; pause, destroy and doExit stop and clear it, and onResume
     * replaces it.
     */
    BackgroundLoop animationController;
    boolean animationsEnabled = true;
    /**
     * Not cleared on pause, so touch events keep reaching the most recently built effect.
     */
    ColorCycleAnimation backgroundEffect;


    /**
     * Read again from preferences on each resume; the score intent and the campaign score lookup
     * depend on it being set first.
     */
    AppSettings.ImageSource imageSource;
    /**
     * Parsed from the string stored under fullStateKey; rebuilt in onCreate, in enableFullMode and
     * after each inventory restore.
     */
    public TrialLicense fullModeState;

    /**
     * Consumes every purchase at the billing side, then marks the test product unpurchased, which
     * empties the stored license and shows the pay button again.
     */
    private void revokeFullMode(Activity activity) {
        BillingManager.getInstance(activity).consumeAllPurchases();
        savePurchase(activity, IdConfig.ProductIds.getPurchaseTestId(), false);
    }

    /**
     * Stores the flag under the product id. A purchase also writes the license string as start
     * time, separator and maxDays, for example a start time of 5000 gives "5000", separator,
     * maxDays, and hides the pay button; otherwise the license and the comment flag are cleared
     * and the button is shown. The button is looked up on this activity, whatever activity is
     * passed in.
     */
    public void savePurchase(Activity activity, String pid, boolean purchased) {
        SharedPreferences preferences = activity.getSharedPreferences(AppSettings.preferencesFileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(pid, purchased);
        if (purchased) {
            edit.putString(AppSettings.fullStateKey, "" + System.currentTimeMillis()
                    + TrialLicense.separator + TrialLicense.maxDays);

            findViewById(R.id.btn_pay).setVisibility(View.GONE);
        } else {
            edit.putString(AppSettings.fullStateKey, "");
            edit.putBoolean(AppSettings.fullStateCommentKey, false);
            findViewById(R.id.btn_pay).setVisibility(View.VISIBLE);
        }
        edit.apply();
        Log.i("MainActivity", "safePurchase: " + pid + " logged with true");
    }

    /**
     * Plays the click, spins the view and launches the intent only when the spin ends, with
     * request code 99, so every such screen reports back through onActivityResult.
     */
    private void startWithTransition(View view, final Intent intent) {
        SoundEffectManager.getInstance(this).playClick();
        AnimationManager.spin(this, view,
                new AnimationManager.EmptyAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        startActivityForResult(intent, 99);
                    }
                }
        );
    }

    /**
     * Opens the android market for this game.
     * If android market is not available it shows a Toast.
     *
     * @param url market url, optionally followed by a fallback url
     */
    private void openMarket(String... url) {
        String packageName = MainActivity.class.getPackage().getName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url[0]));
        // With a single URL, a failed first attempt ends here silently; the toast appears only
        // after the fallback URL also fails.
        if (!tryStartActivity(intent) && url.length > 1) {
            intent.setData(Uri.parse(url[1]));

            if (!tryStartActivity(intent)) {
                Toast.makeText(this,
                        "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Queries the inventory asynchronously; each returned purchase is saved as bought under its
     * SKU, which also rewrites the license start time to now, and then the license is parsed
     * again.
     */
    private void restorePurchases(final Activity activity) {
        BillingManager.getInstance(activity).queryInventory(new BillingManager.InventoryListener() {
            @Override
            public void onInventoryReceived(Inventory inventory) {
                for (Purchase purchase : inventory.getAllPurchases()) {
                    savePurchase(activity, purchase.getSku(), true);
                }
                SharedPreferences preferences = activity.getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);
                fullModeState = new TrialLicense(preferences.getString(AppSettings.fullStateKey, null));
            }
        });
    }

    /**
     * Reports false only for ActivityNotFoundException; any other exception from startActivity
     * propagates.
     */
    private boolean tryStartActivity(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
        }
        return false;
    }

    /**
     * Passes the current image source name as "srcType", so imageSource must already be set by
     * onResume.
     */
    private Intent createScoreIntent() {
        Intent intent = new Intent(this, ScoreActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("srcType", imageSource.name());
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Reloads the license; a permanent license only triggers an informational dialog, otherwise
     * the test product purchase is started and a success saves it, restores purchases and
     * confirms.
     */
    private void enableFullMode() {
        SharedPreferences preferences = getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);
        fullModeState = new TrialLicense(preferences.getString(AppSettings.fullStateKey, null));
        final String testId = IdConfig.ProductIds.getPurchaseTestId();

        // Active with no time remaining counts as permanent, the same test onCreate uses to hide
        // the pay button; an active license that still has time left, as from a rewarded video,
        // may still buy.
        if (fullModeState.isActive() && !fullModeState.hasTimeRemaining()) {
            DialogUtils.showMessageDialog(this, R.drawable.gradient_gold_white,
                    "Enabling MemoryMeister FULL mode!",
                    "You have already enabled the FULL game mode (no ads & all campaign level enabled)!");

        } else {

            BillingManager.getInstance(this).purchase(testId, new BillingManager.PurchaseListener() {
                @Override
                public void onSetupComplete() {
                }

                @Override
                public void onPurchased(String sku) {
                    savePurchase(MainActivity.this, sku, true);
                    restorePurchases(MainActivity.this);
                    DialogUtils.showMessageDialog(MainActivity.this, R.drawable.gradient_gold_white,
                            "Full content enabled!",
                            "You have enabled the FULL game mode!");
                }
            });
        }
    }

    public void doCampaign(View view) {
        startWithTransition(view, new Intent(this, CampaignActivity.class));
    }

    public void doComment(View view) {
        openMarket(AppSettings.appMarketUrl, AppSettings.appWebUrl);
    }

    /**
     * Also called with a null view from the back-press dialog; the loop is stopped before
     * finishing.
     */
    public void doExit(View view) {
        if (animationController != null)
            animationController.stopLoop();
        animationController = null;
        finish();
    }

    /**
     * Starts the networked game only when the Play services check passes; otherwise nothing
     * happens here.
     */
    public void doNetwork(View view) {
        if (NearbyGameManager.checkPlayServices(this)) {
            Intent intent = new Intent(this, GameActivity.class);
            intent.putExtra("nearby", true);
            startWithTransition(view, intent);
        }
    }

    public void doPlay(View view) {
        startWithTransition(view, new Intent(this, GameActivity.class));
    }

    public void doShare(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, AppSettings.shareMessage);
        // The chooser also goes through the spin and startActivityForResult, so its result arrives
        // in onActivityResult.
        startWithTransition(view, Intent.createChooser(intent, "Share via"));
    }

    @Deprecated
    public void doTest(View view) {
    }

    public void goAppbs(View view) {
        startWithTransition(view, new Intent(Intent.ACTION_VIEW, Uri.parse(AppSettings.websiteUrl)));
    }

    /**
     * Launches directly, without click sound or spin.
     */
    public void goEasteregg(View view) {
        startActivityForResult(new Intent(this, EastereggActivity.class), 99);

    }

    public void goLegal(View view) {
        startWithTransition(view, new Intent(this, ImprintActivity.class));
    }

    public void goMyAdverts(View view) {
        openMarket(AppSettings.moreAppsMarketUrl, AppSettings.developerPageUrl);
    }

    public void goPay(View view) {
        startWithTransition(view, new Intent(this, PurchaseActivity.class));
    }

    public void goScores(View view) {
        startWithTransition(view, createScoreIntent());
    }

    public void goSetting(View view) {
        startWithTransition(view, new Intent(this, SettingActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing gets first chance at every result; the codes below are matched only when billing
        // does not consume it.
        if (!BillingManager.getInstance(this).handleActivityResult(requestCode, resultCode, data)) {

            if (resultCode == RESULT_PURCHASED) {
                enableFullMode();
            }
            if (resultCode == RESULT_BILLING_RESET) {
                revokeFullMode(this);
            }
            if (resultCode == RESULT_GAME_FULL) {
                DialogUtils.showInfoDialog(this, R.drawable.btn_nearby_logo, R.drawable.gradient_green_white,
                        "Game already complete",
                        "Sorry, already 4 player in the game!");
            }
            if (resultCode == RESULT_NAME_TAKEN) {
                DialogUtils.showInfoDialog(this, R.drawable.btn_nearby_logo, R.drawable.gradient_green_white,
                        "Players already playing",
                        "Sorry, given player names already in use!");
            }
            if (resultCode == RESULT_VERSION_CONFLICT) {
                DialogUtils.showInfoDialog(this, R.drawable.btn_nearby_logo, R.drawable.gradient_red_white,
                        "Version Conflict!",
                        "Your version<br><font color='red'>2</font><br> is not up-to-date!<br>Please update both your Memory Master Apps!",
                        7000);
            }
            // Reopens settings with the source picker flag set.
            if (resultCode == RESULT_SETTINGS) {
                Intent intent = new Intent(this, SettingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean(SettingActivity.showSrcKey, true);
                intent.putExtras(bundle);
                startActivityForResult(intent, 99);
            }
            // The campaign profile stored for the current image source supplies the player's
            // points (slot), id and name.
            if (resultCode == RESULT_SCORE) {
                SharedPreferences preferences = getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);
                // imageSource is assigned in onResume, so here it still holds the source of the last
                // resume.
                String scoreString = preferences.getString(AppSettings.campaignModeKey(imageSource), "");
                PlayerProfile scoringProfile = new PlayerProfile(scoreString);
                // Only a positive point total is checked against the top ten.
                if (scoringProfile.slot > 0) {

                    Score previousScore = ScoreStore.getInstance(this).findScore(scoringProfile.id, imageSource);
                    // newPos is the rank these points would take; oldPos stays -1 when the player
                    // has no earlier entry.
                    int newPos = ScoreStore.getInstance(this).findPosition(scoringProfile.slot, imageSource);
                    int oldPos = -1;
                    if (previousScore != null) {
                        oldPos = ScoreStore.getInstance(this).findIndexOf(previousScore);

                    }
                    // Only ranks 0 to 9 produce a message.
                    if (newPos < 10) {
                        String message = null;
                        if (previousScore == null) {
                            message = "You've entered the TOP10 high scores!";
                        } else {
                            // When an earlier entry exists but is not beaten, message stays null
                            // and nothing is saved or shown. Example: an earlier 120 points at
                            // rank 4 and a new 150 at rank 2 reads "increased ... by 30pts to
                            // 150pts and lifted up your rank from 4 to 2!".
                            if (previousScore.points < scoringProfile.slot) {
                                message = "You've increased your previous high score by " + (scoringProfile.slot - previousScore.points)
                                        + "pts to " + scoringProfile.slot + "pts";
                                if (newPos < oldPos)
                                    message += " and lifted up your rank from " + oldPos + " to " + newPos + "!";
                                else
                                    message += " still with rank " + newPos + "!";
                            }
                        }
                        if (message != null) {
                            // Saves under the profile id with the first of its indices, passing
                            // the earlier entry along.
                            ScoreStore.getInstance(this).saveScore(scoringProfile.slot, scoringProfile.id,
                                    scoringProfile.toIndices()[0], imageSource, scoringProfile.name, previousScore, null);
                            DialogUtils.showDialog(this, R.drawable.gradient_purple_white,
                                    "Congratulation!", message,
                                    new DialogUtils.DialogButton(R.drawable.logo_score_flat, "show me") {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // The dialog button opens the score list for the same
                                            // source.
                                            startActivityForResult(createScoreIntent(), 99);
                                        }
                                    });

                        }
                    }
                }
            }

            if (resultCode == RESULT_OPEN_PURCHASE) {
                startActivityForResult(new Intent(this, PurchaseActivity.class), 99);
            }
            if (resultCode == RESULT_DATA_ERROR) {
                // Reads the "source" extra from the returned intent to name the failing source.
                DialogUtils.showMessageDialog(this, R.drawable.gradient_red_white,
                        "Problem occured!",
                        "Data loading problem for source \"" +
                                data.getExtras().get("source") + "\"!\nPlease try again.", 7500);
            }
            if (resultCode == RESULT_TIMEOUT) {
                DialogUtils.showMessageDialog(this, R.drawable.gradient_red_white,
                        "Time out!",
                        "Could not establish nearby network game!\nPlease try again.",7500);
            }
        }
    }

    /**
     * Asks for confirmation; the positive button calls doExit with a null view.
     */
    @Override
    public void onBackPressed() {
        SoundEffectManager.getInstance(this).playAww();
        DialogUtils.showDialog(this, R.drawable.gradient_red_white, "",
                "Do you really want to quit?",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.doExit(null);
                    }
                }
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // translucent status, dither, fullscreen, keep screen on, blur behind, allow lock while screen on
        getWindow().addFlags(67114117);
        setContentView(R.layout.activity_main);
        AppSettings.loadFont(this);

        logoView = findViewById(R.id.main_btn_logo);

        this.backgroundView = (ImageView) findViewById(R.id.backgroundView);

        final SharedPreferences sharedPreferences = getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);


        // A missing image source entry (-1) marks the first start, so defaults for source, music,
        // effects, category and play mode are written once.
        if (sharedPreferences.getInt(AppSettings.imageSourceKey, -1) == -1) {
            //First start
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putInt(AppSettings.imageSourceKey, AppSettings.ImageSource.stock.ordinal());
            edit.putInt(AppSettings.musicKey, AppSettings.Toggle.on.ordinal());
            edit.putInt(AppSettings.sfxKey, AppSettings.Toggle.on.ordinal());
            edit.putString(AppSettings.imageCategoryKey, "");
            PlayerProfile playerProfile = new PlayerProfile(AppSettings.BoardSize.L23, AppSettings.CounterMode.none,
                    AppSettings.AiLevel.AI_none, "Player0", 0);
            edit.putString(AppSettings.playModeKey, playerProfile.toString());
            edit.apply();

        }
        // The license is parsed even when no string is stored (null).
        fullModeState = new TrialLicense(sharedPreferences.getString(AppSettings.fullStateKey, null));

        TextView txt = (TextView) findViewById(R.id.txt_legal);
        // Legal text uses two thirds of the base size, for example 30 becomes 20.
        TextViewStyler.applyStyleWithSize(txt, (int) (AppSettings.textSize * 2f / 3f));
        txt.setTextColor(AppSettings.lightBackgroundColor);
        TextViewStyler.applyTextShadow(txt);
        TextViewStyler.applyShadowedStyle((TextView) findViewById(R.id.btn_play_txt));
        TextViewStyler.applyShadowedStyle((TextView) findViewById(R.id.btn_campaign_txt));
        TextViewStyler.applyShadowedStyle((TextView) findViewById(R.id.txt_appbs));
        TextViewStyler.applyShadowedStyle((TextView) findViewById(R.id.btn_play_nearby_txt));

        // When billing setup completes, purchases are restored, so the stored state is synced on
        // every creation.
        BillingManager.getInstance(this, new BillingManager.PurchaseListener() {
            @Override
            public void onSetupComplete() {
                restorePurchases(MainActivity.this);
            }

            @Override
            public void onPurchased(String sku) {

            }
        });
        AdManager.getInstance(this).initialize();


        ScoreStore.getInstance(this).loadScores(null, null);

        AnimationManager.getInstance(MainActivity.this);// init.


        // Permanent full mode hides the pay button from the start.
        boolean purchaseDisabled = fullModeState.isActive() && !fullModeState.hasTimeRemaining();
        if (purchaseDisabled) {
            findViewById(R.id.btn_pay).setVisibility(View.GONE);
        }

        SoundEffectManager.getInstance(MainActivity.this);// init.

        // Consent is requested only without an active license; its remove-ads callback opens the
        // purchase screen through goPay with a null view.
        if (!fullModeState.isActive()) {
            if (AppSettings.aiAllowed) {
                ConsentManager.setPublisherId("YOUR_DEVICE_ID");
            }
            ConsentManager.requestConsentInfo(this,
                    IdConfig.AdUnitIds.getAppId(),
                    AppSettings.privacyPolicyUrl,
                    false, new ConsentManager.ConsentCallback() {
                        @Override
                        public void onRemoveAds() {
                            goPay(null);
                        }
                    });
        }
    }

    /**
     * Mirrors onPause, so the loop and wake lock are released even if destruction follows
     * directly.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (animationController != null)
            animationController.stopLoop();
        animationController = null;
        WakeLockManager.releaseWakeLock();


    }

    /**
     * Stops the loop and releases the wake lock acquired in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (animationController != null)
            animationController.stopLoop();
        animationController = null;
        WakeLockManager.releaseWakeLock();


    }

    @Override
    public void onResume() {
        super.onResume();
        com.google.android.gms.nearby.a_2.a(this).f();
        com.google.android.gms.nearby.a_2.a(this).g();
        com.google.android.gms.nearby.a_2.a(this).h();

        final SharedPreferences sharedPreferences = getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);
        // Defaults to the stock source; the stored ordinal indexes ImageSource.values(), so it
        // must be a valid ordinal.
        int sourceOrdinal = sharedPreferences.getInt(AppSettings.imageSourceKey, AppSettings.ImageSource.stock.ordinal());
        imageSource = AppSettings.ImageSource.values()[sourceOrdinal];

        AnimationManager.getInstance(this).playSpinXIn(logoView);

        // Any earlier loop is stopped before a new effect and loop replace it.
        if (animationController != null)
            animationController.stopLoop();
        backgroundEffect = new ColorCycleAnimation(this, backgroundView);

        animationController = new BackgroundLoop();
        animationController.addListener(backgroundEffect);
        // Each array holds a button id, optionally followed by the id of its title text.
        animationController.addListener(new ButtonPulseCycler(
                new int[]{R.id.playBtn}, new int[]{R.id.campaignBtn},
                new int[]{R.id.playNearbyBtn},
                new int[]{R.id.btn_appbs},
                new int[]{R.id.btn_home, R.id.btn_home_txt},
                new int[]{R.id.btn_comment, R.id.btn_comment_txt},
                new int[]{R.id.btn_pay, R.id.btn_pay_txt},
                new int[]{R.id.btn_settings, R.id.btn_settings_txt},
                new int[]{R.id.btn_score, R.id.btn_score_txt},
                new int[]{R.id.btn_share, R.id.btn_share_txt}
        ));
        animationController.addListener((ConvertibleImageButton) findViewById(R.id.btn_appbs));
        animationController.start();
        // Paired with the release in onPause and onDestroy.
        WakeLockManager.acquireWakeLock(this);
        SoundEffectManager.getInstance(this).playOpen();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Moves the color effect to the touch point, using 10 as the last argument.
        if (backgroundEffect != null)
            backgroundEffect.setOffset((int) event.getX(), (int) event.getY(), 10);
        return super.onTouchEvent(event);
    }

    /**
     * Lifecycle listener used to pulse several buttons.
     * Pulses button randomly. Shows title (if defined for button) before pulse short.
     */
    class ButtonPulseCycler implements BackgroundLoop.LifecycleListener {
        /**
         * Each entry is a button alone or a button with its title view; only buttons visible at
         * construction are kept.
         */
        List<View[]> pulseTargets;
        /**
         * Position of the next button to pulse; wraps to 0 after the last one.
         */
        int currentIndex;
        /**
         * Milliseconds accumulated since the last pulse.
         */
        int elapsed;
        /**
         * Starts at 0, so the first tick already pulses.
         */
        int nextInterval;
        Random random = new Random();
        /**
         * Set in onInit from the loop's frame delay and added to elapsed on each tick.
         */
        int frameDelay;

        /**
         * Looks up views, so it must run after setContentView; a pay button hidden earlier is left
         * out.
         */
        ButtonPulseCycler(int[]... viewIds) {
            this.pulseTargets = collectViews(viewIds);
        }

        /**
         * Collects the visible target views, each with its optional title view.
         */
        private List<View[]> collectViews(int[]... viewIds) {
            List<View[]> result = new ArrayList<>();

            for (int i = 0; i < viewIds.length; i++) {
                View target = findViewById(viewIds[i][0]);
                View[] targetArray = null;
                // Exactly two ids mean button plus title; any other length keeps only the first
                // id.
                if (viewIds[i].length == 2) {
                    //second entry in array takes text view
                    targetArray = new View[]{target, findViewById(viewIds[i][1])};
                    // inits text view
                    TextViewStyler.applyShadowedStyle((TextView) targetArray[1]);
                    // Titles start invisible and are faded in only while their button pulses.
                    targetArray[1].setAlpha(0);
                } else {
                    targetArray = new View[]{target};
                }
                // Visibility is checked once here; a button hidden later is filtered again in
                // onTick.
                if (target.getVisibility() != View.GONE)
                    result.add(targetArray);
            }

            return result;
        }

        @Override
        public void onStop() {
            // clear remaining animations
            for (final View[] targets : pulseTargets) {
                if (targets == null || targets[0] == null)
                    continue;

                // Clearing is posted to each view, so it runs on the UI thread.
                targets[0].post(new Runnable() {
                    @Override
                    public void run() {
                        targets[0].clearAnimation();

                    }
                });
            }
        }

        @Override
        public void onInit(int time, BackgroundLoop controller) {
            // stores the frame delay of the controller
            this.frameDelay = time;
            // shuffles targets.
            Collections.shuffle(pulseTargets);

        }

        @Override
        public void onTick() {
            // Example: with a 50 ms frame delay and a 4000 ms interval, a pulse fires every 80
            // ticks.
            elapsed += frameDelay;
            if (elapsed < nextInterval)
                return;
            elapsed = 0;
            // nextInt(3) yields 0 to 2, so the next pulse waits 3000, 4000 or 5000 ms.
            nextInterval = (3 + random.nextInt(3)) * 1000;

            final View[] targets = pulseTargets.get(currentIndex);
            // Visibility is rechecked here, so a button hidden since construction is skipped but
            // still uses up its turn.
            if (targets != null && targets[0] != null && targets[0].getVisibility() != View.GONE) {
                targets[0].post(new Runnable() {
                    @Override
                    public void run() {
                        ((SizeChangeable) targets[0]).setSizeChangeable(true);
                        AnimationManager.getInstance(MainActivity.this).pulse(targets[0], new AnimationManager.EmptyAnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Title fades out over 300 ms when the pulse ends, after fading in
                                // at its start.
                                if (targets.length == 2)
                                    targets[1].animate().alpha(0).setDuration(300);
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                                if (targets.length == 2)
                                    targets[1].animate().alpha(1).setDuration(300);
                            }
                        });

                    }
                });
                targets[0].postInvalidate();
            }

            // Advances even when the button was skipped, keeping the cycle order.
            currentIndex++;
            if (currentIndex >= pulseTargets.size())
                currentIndex = 0;
        }
    }

}
