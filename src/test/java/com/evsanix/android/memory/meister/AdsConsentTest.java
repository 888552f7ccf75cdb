/*
 * Robolectric tests that drive MainActivity, ImprintActivity, PurchaseActivity and GameActivity
 * with real clicks. They check the consent form, the stored consent choice, the npa extra of ad
 * requests, when the interstitial appears and the quit dialog. Robolectric records started
 * activities without launching them, so each test reads the intent from
 * getNextStartedActivityForResult and builds the next activity from it. The main looper is idled
 * or advanced after clicks so that posted and delayed work runs before the asserts.
 */
package com.evsanix.android.memory.meister;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Ads and consent of the start (job 1), the imprint (job 9), the interstitial and quit (job 12). */
@RunWith(RobolectricTestRunner.class)
public class AdsConsentTest {
    /**
     * Every activity built by start, and the game controller, is kept here so that tearDown can
     * pause, stop and destroy it after each test.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void firstStartAsksConsentNoIsSentAsNpaLaterStartAsksNot() {
        MainActivity main = start(MainActivity.class, null);
        clickInConsentForm(R.id.btn_eu_consent_no);
        assertEquals(1, prefs().getInt(AppSettings.gdprStateKey, -1));
        assertEquals("1", npaOfRewardedRequest(main));

        // The dialog count before the second start; an equal count afterwards proves no form was
        // shown again.
        int shown = ShadowDialog.getShownDialogs().size();
        start(MainActivity.class, null);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(1, prefs().getInt(AppSettings.gdprStateKey, -1));
    }

    @Test
    public void consentFormLearnMoreListsPartnersRemoveAdsOpensPurchaseScreen() {
        MainActivity main = start(MainActivity.class, null);
        Dialog form = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.tv_eu_learn_more).performClick();
        // Idling lets the learn-more dialog appear, so it becomes the latest dialog that is then
        // read.
        shadowOf(getMainLooper()).idle();
        String partners = allText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The collected text is the assert message, so a failure shows what the dialog held.
        assertTrue(partners, partners.contains(main.getString(R.string.app_name)) && partners.contains("Google"));

        form.findViewById(R.id.btn_eu_consent_remove_ads).performClick();
        // Three seconds of looper time let delayed work run before the test checks that the form
        // closed and the purchase screen was requested.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(form.isShowing());
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Choosing remove ads stores no consent choice.
        assertFalse(prefs().contains(AppSettings.gdprStateKey));
    }

    @Test
    public void imprintDataPrivacyButtonShowsFormEvenWithKnownStatusYesIsSentAsNpa() {
        // A status is set before the start, so no form opens on start; only the imprint's data
        // privacy button brings it up.
        ConsentInformation.a(RuntimeEnvironment.getApplication()).a(ConsentStatus.NON_PERSONALIZED);
        MainActivity main = start(MainActivity.class, null);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        main.findViewById(R.id.txt_legal).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent imprintIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity imprint = start(ImprintActivity.class, imprintIntent);
        assertEquals("versioncode: 9  version: 2",
                ((TextView) imprint.findViewById(R.id.imprintView_version)).getText().toString());
        imprint.findViewById(R.id.imprint_dataprivacy_btn).performClick();
        clickInConsentForm(R.id.btn_eu_consent_yes);
        // Pressing yes stores 0, and the rewarded request carries npa "0".
        assertEquals(0, prefs().getInt(AppSettings.gdprStateKey, -1));
        assertEquals("0", npaOfRewardedRequest(main));
    }

    @Test
    public void inFullStateNeitherStartNorImprintAsksConsent() throws Exception {
        // An owned item with the purchase test id is added before the first start.
        Host.store.addOwned(IdConfig.ProductIds.getPurchaseTestId());
        MainActivity first = start(MainActivity.class, null);
        ShadowDialog.getLatestDialog().dismiss();
        // Waits until full mode is active before the second start is checked.
        Host.waitFor(() -> first.fullModeState.isActive());

        int shown = ShadowDialog.getShownDialogs().size();
        MainActivity later = start(MainActivity.class, null);
        later.findViewById(R.id.txt_legal).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        Activity imprint = start(ImprintActivity.class, shadowOf(later).getNextStartedActivityForResult().intent);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // In full mode the imprint hides its data privacy button.
        assertEquals(View.GONE, imprint.findViewById(R.id.imprint_dataprivacy_btn).getVisibility());
    }

    @Test
    public void interstitialBeforeEveryAdIntervalthLevelThenLevelLoads() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        ShadowDialog.getLatestDialog().dismiss();
        // Music off: its fade-out runs on a timer thread of its own.
        prefs().edit().putInt(AppSettings.musicKey, AppSettings.Toggle.off.ordinal()).apply();
        main.findViewById(R.id.playBtn).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent);
        controllers.add(controller);
        GameActivity game = controller.setup().get();
        // The game screen is built from the intent the play button requested; the loop starts once
        // matchesWon is 0.
        Host.waitFor(() -> game.matchesWon == 0);

        // Levels run from 2 to adInterval, so level % adInterval is 0 only at the last pass. If
        // adInterval were 3, level 2 expects no ad and level 3 expects one.
        for (int level = 2; level <= AppSettings.adInterval; level++) {
            game.findViewById(R.id.btn_reload).performClick();
            boolean adShown = !AdManager.getInstance(game).interstitialAd.a();
            assertEquals("ad before level " + level, level % AppSettings.adInterval == 0, adShown);
            // adPending must be set exactly when an ad shows.
            assertEquals(adShown, game.adPending);
            if (adShown) {
                // The ad's own screen covers the game; as on a device, the game resumes before
                // the closed ad's callback (posted by the stand-in) runs.
                controller.pause().resume();
                assertFalse(game.adPending);
                assertEquals(1, game.matchesWon);
            }
            // After the reload for a level, matchesWon reaches level minus one; level 2 waits for
            // 1.
            final int shownLevels = level - 1;
            Host.waitFor(() -> game.matchesWon == shownLevels);
        }
        // The closed ad was replaced by a newly requested one.
        assertTrue(AdManager.getInstance(game).interstitialAd.a());
    }

    @Test
    public void backOnMainScreenAsksThenQuits() {
        // A known status keeps the consent form away, so the latest dialog is the quit prompt.
        ConsentInformation.a(RuntimeEnvironment.getApplication()).a(ConsentStatus.PERSONALIZED);
        MainActivity main = start(MainActivity.class, null);
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you really want to quit?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(main.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the positive button's work, after which the activity is finishing.
        shadowOf(getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    /**
     * setup takes the activity through create, start and resume; idling then runs anything it
     * posted. The controller is recorded for tearDown.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        controller.setup();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private static void clickInConsentForm(int buttonId) {
        // Idles first so that the form posted by the activity is already showing before it is
        // looked up.
        shadowOf(getMainLooper()).idle();
        Dialog form = ShadowDialog.getLatestDialog();
        assertNotNull("consent form shown", form);
        form.findViewById(buttonId).performClick();
        assertFalse(form.isShowing());
    }

    /** The "npa" extra of the rewarded video request the purchase screen makes. */
    private String npaOfRewardedRequest(MainActivity main) {
        // Clicking pay and idling records the purchase screen's intent. Starting PurchaseActivity
        // from it makes the rewarded request whose npa extra is returned.
        main.findViewById(R.id.btn_pay).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        start(PurchaseActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        AdRequest request = MobileAds.getRewardedVideoAdInstance(main).getLastAdRequest();
        return request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa");
    }

    private static String allText(View view) {
        // A TextView adds its text and a newline.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString() + "\n";
        }
        StringBuilder text = new StringBuilder();
        // A group adds its children's text depth first; any other view adds nothing.
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(allText(group.getChildAt(i)));
            }
        }
        return text.toString();
    }

    private static SharedPreferences prefs() {
        // The same preferences file the app writes, so tests read the stored consent state and set
        // the music toggle directly.
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);
    }
}
