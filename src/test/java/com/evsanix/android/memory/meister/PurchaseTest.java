/*
 * Checks full-version handling against Host.store, which answers the billing service bind. It
 * covers an owned purchase restored at start, the purchase screen's result routed back into
 * MainActivity, and a rewarded video that grants a timed trial. The common check is the
 * TrialLicense parsed from the string under fullStateKey: active without time remaining means
 * permanent, and active with time remaining means timed. Every activity is built through startMain
 * or openPurchaseScreen, which record their controllers so that tearDown can pause, stop and
 * destroy each one.
 */
package com.evsanix.android.memory.meister;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** FULL version (job 8): restore on start, purchase flow through MainActivity, rewarded video. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Holds every controller a test builds, in build order, so that each activity ends its
     * lifecycle before the next test.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        Host.setUp();
        // A known consent status: the start shows no consent form, so dialogs here are the job's own.
        ConsentInformation.a(RuntimeEnvironment.getApplication()).a(ConsentStatus.PERSONALIZED);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void startRestoresOwnedPurchaseAsPermanentFullState() throws Exception {
        // The product is owned before MainActivity starts, so the restore during setup finds it.
        Host.store.addOwned(IdConfig.ProductIds.getPurchaseTestId());
        MainActivity main = startMain();
        // The state turns active only after billing answers; waitFor idles the looper until it
        // does.
        Host.waitFor(() -> main.fullModeState.isActive());
        // No time remaining marks the permanent state, unlike the seven days from the video below.
        assertFalse(main.fullModeState.hasTimeRemaining());
        assertTrue(storedState().isActive());
        assertEquals(View.GONE, main.findViewById(R.id.btn_pay).getVisibility());
        assertTrue(prefs().getBoolean(IdConfig.ProductIds.getPurchaseTestId(), false));
    }

    @Test
    public void purchaseButtonUnpaidLeavesFreewarePaidEnablesFullThenAlreadyEnabled() throws Exception {
        MainActivity main = startMain();

        // The stand-in store answers unpaid: freeware stays, no dialog.
        buyThroughPurchaseScreen(main);
        // No purchase was sold yet, so the state stays inactive and no dialog appears.
        assertFalse(storedState().isActive());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_pay).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        // From here the store sells the next purchase, so the buy screen opens as an IntentSender
        // request with BillingManager's request code.
        Host.store.sellNextPurchase();
        buyThroughPurchaseScreen(main);
        ShadowActivity.IntentSenderRequest buyScreen = shadowOf(main).getLastIntentSenderRequest();
        assertEquals(BillingManager.requestCode, buyScreen.requestCode);
        // The intent from completePurchase comes back as the buy screen's OK result.
        main.onActivityResult(BillingManager.requestCode, Activity.RESULT_OK, Host.store.completePurchase());
        // Lets MainActivity's posted work run, so the dialog exists before its text is read.
        shadowOf(getMainLooper()).idle();
        assertTrue(dialogText().contains("You have enabled the FULL game mode!"));
        assertEquals(View.GONE, main.findViewById(R.id.btn_pay).getVisibility());
        TrialLicense state = storedState();
        assertTrue(state.isActive() && !state.hasTimeRemaining());

        // A third purchase while full mode is already active only shows a notice.
        buyThroughPurchaseScreen(main);
        assertTrue(dialogText().contains("already enabled"));
    }

    @Test
    public void rewardedVideoWithoutRewardKeepsFreewareWithRewardStartsSevenDays() throws Exception {
        PurchaseActivity purchase = openPurchaseScreen(startMain());
        View video = purchase.findViewById(R.id.btn_video);
        // The video button is enabled only once it can be used; it is disabled again after each
        // showing, hence the second wait.
        Host.waitFor(video::isEnabled);

        video.performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(storedState().isActive());
        assertEquals("You are currently in limited freeware mode!", purchase.stateText.getText().toString());

        Host.waitFor(video::isEnabled);
        // Only the next showing pays the reward; the first click above got none.
        RewardedVideoAd.rewardNextShowing();
        video.performClick();
        shadowOf(getMainLooper()).idle();
        TrialLicense state = storedState();
        assertTrue(state.isActive() && state.hasTimeRemaining());
        // Some time passes after the reward, so the remaining time reads "6 days 23:" and then the
        // minutes, not 7 days.
        assertEquals(7, state.days);
        Host.waitFor(() -> purchase.stateText.getText().toString()
                .startsWith("Your limited FULL game period ends in 6 days 23:"));
    }

    /**
     * The controller is recorded before setup(). The method returns only once
     * BillingManager.instance.setupDone holds, so every test starts with billing ready.
     */
    private MainActivity startMain() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        controllers.add(controller);
        controller.setup();
        Host.waitFor(() -> BillingManager.instance.setupDone);
        return controller.get();
    }

    private PurchaseActivity openPurchaseScreen(MainActivity main) {
        main.findViewById(R.id.btn_pay).performClick();
        // Three seconds of looper time, so the pay button's launch is queued by the time it is
        // read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PurchaseActivity> controller = Robolectric.buildActivity(PurchaseActivity.class, intent);
        controllers.add(controller);
        return controller.setup().get();
    }

    /** The purchase screen's purchase button, its result handed back to MainActivity. */
    private void buyThroughPurchaseScreen(MainActivity main) {
        PurchaseActivity purchase = openPurchaseScreen(main);
        purchase.findViewById(R.id.btn_pay).performClick();
        // The purchase screen finishes with RESULT_PURCHASED, and receiveResult passes that code
        // to MainActivity against the same intent.
        assertTrue(purchase.isFinishing());
        assertEquals(MainActivity.RESULT_PURCHASED, shadowOf(purchase).getResultCode());
        shadowOf(main).receiveResult(purchase.getIntent(), shadowOf(purchase).getResultCode(), null);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Reads the latest dialog's message; this throws if no dialog has been shown.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);
    }

    private static TrialLicense storedState() {
        return new TrialLicense(prefs().getString(AppSettings.fullStateKey, null));
    }
}
