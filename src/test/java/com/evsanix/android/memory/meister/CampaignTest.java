/*
 * Drives the stock-image campaign through Robolectric activities. Each test writes a profile under
 * the campaign key in shared preferences, builds CampaignActivity (once by clicking through
 * MainActivity), returns a game result as a serialized CampaignResult in the "campaign" extra,
 * then checks the labels, the stored profile and the score store. Work that finishes later is
 * awaited by a loop that sleeps and idles the main looper in 20 ms steps for at most five seconds,
 * with the real assertion after the loop. Host.setUp runs before each test.
 */
package com.evsanix.android.memory.meister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evsanix.android.memory.meister.campaign.PlayerProfile;
import com.evsanix.android.memory.meister.decoding.SerializationUtil;
import com.evsanix.android.memory.meister.score.ScoreStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

    /**
     * Preferences key of the stock campaign profile; the tests both seed it and read back what the
     * activities saved there.
     */
    private final String key = AppSettings.campaignModeKey(AppSettings.ImageSource.stock);

    @Before
    public void setUp() {
        Host.setUp();
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs every task due within that span,
     * so posted and delayed work runs without waiting in real time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppSettings.preferencesFileName, Context.MODE_PRIVATE);
    }

    /**
     * After the click, three seconds of looper time let delayed starts fire; the result is the
     * next started intent, or null when the click started nothing, as the free-limit test expects.
     */
    private static Intent clicked(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(3000);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Asserting isShowing first makes a dismissed or never-shown dialog fail here instead of
     * returning its title text.
     */
    private static String title(Dialog dialog) {
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    /**
     * commit writes synchronously, so the profile is already stored when the activity is built and
     * set up.
     */
    private CampaignActivity campaignWith(String profile) {
        prefs().edit().putString(key, profile).commit();
        return Robolectric.buildActivity(CampaignActivity.class).setup().get();
    }

    /**
     * Follows one level end to end: start from MainActivity, launch the game, return its scores,
     * go back to MainActivity and find the total in the top list.
     */
    @Test
    public void wonLevelCountsUpAdvancesAndBackRecordsTop10() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent campaignIntent = clicked(main, R.id.campaignBtn);
        assertEquals(CampaignActivity.class.getName(), campaignIntent.getComponent().getClassName());

        ActivityController<CampaignActivity> controller = Robolectric.buildActivity(CampaignActivity.class, campaignIntent).setup();
        CampaignActivity campaign = controller.get();
        assertEquals("Start: stock Level 1 of 135", campaign.levelText.getText().toString());
        assertEquals("2x4 cards", campaign.splitText.getText().toString());
        assertEquals("counter", campaign.countText.getText().toString());
        assertEquals("AI_none", campaign.diffText.getText().toString());

        Intent game = clicked(campaign, R.id.btn_campaign_next);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("campaign", false));

        // Pausing and stopping before the result arrives, then restarting and resuming, gives the
        // activity the same lifecycle as a real return from GameActivity.
        controller.pause().stop();
        // Scores 30 and 5; the score label is expected to show their sum, 35pts.
        Intent result = new Intent().putExtra("campaign",
                SerializationUtil.serialize(new CampaignActivity.CampaignResult(new int[]{30, 5})));
        shadowOf(campaign).receiveResult(game, CampaignActivity.gameResultCode, result);
        controller.restart().resume();
        // The total shows after background work, so poll until the label reads 35pts or five
        // seconds have passed.
        long end = System.currentTimeMillis() + 5000;
        while (!"35pts".contentEquals(campaign.scoreText.getText()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle(20);
        }
        assertEquals("35pts", campaign.scoreText.getText().toString());
        // After the level the heading turns from Start to Finished, and the count label previews
        // the next suit, timer, in light red.
        assertEquals("Finished: stock Level 1 of 135", campaign.levelText.getText().toString());
        assertEquals("up to\ntimer", campaign.countText.getText().toString());
        assertEquals(ContextCompat.getColor(campaign, R.color.lightred), campaign.countText.getCurrentTextColor());

        // Back returns RESULT_SCORE and stores the profile: its slot holds the 35 points and its
        // suit has moved on to timer.
        campaign.onBackPressed();
        assertEquals(MainActivity.RESULT_SCORE, shadowOf(campaign).getResultCode());
        PlayerProfile saved = new PlayerProfile(prefs().getString(key, ""));
        assertEquals(35, saved.slot);
        assertEquals(AppSettings.CounterMode.timer, saved.suit);

        // Handing RESULT_SCORE to MainActivity shows the congratulation dialog and, once the store
        // has loaded, records 35 points under the profile's id.
        shadowOf(main).receiveResult(campaignIntent, MainActivity.RESULT_SCORE, null);
        idle(100);
        assertEquals("Congratulation!", title(ShadowDialog.getLatestDialog()));
        end = System.currentTimeMillis() + 5000;
        while (ScoreStore.getInstance(main).getScores(AppSettings.ImageSource.stock) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle(20);
        }
        assertEquals(35, ScoreStore.getInstance(main).findScore(saved.id, AppSettings.ImageSource.stock).points);
    }

    /**
     * Bob's 50 ranks first and Ann's earlier 20 second; her profile now holds 60, so the message
     * expects a gain of 40 and a climb from rank 2 to 1.
     */
    @Test
    public void betterCampaignScoreTellsTheRankItClimbed() throws Exception {
        PlayerProfile profile = new PlayerProfile(AppSettings.BoardSize.L24, AppSettings.CounterMode.timer, AppSettings.AiLevel.AI_none, "Ann", 60);
        ScoreStore store = ScoreStore.getInstance(RuntimeEnvironment.getApplication());
        store.saveScore(50, "other", 1, AppSettings.ImageSource.stock, "Bob", null, null);
        store.saveScore(20, profile.id, 1, AppSettings.ImageSource.stock, "Ann", null, null);
        prefs().edit().putString(key, profile.toString()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 5000;
        // Waits until the store returns Ann's saved entry before MainActivity handles the result.
        while (store.findScore(profile.id, AppSettings.ImageSource.stock) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle(20);
        }

        // The request code is arbitrary; RESULT_SCORE and the stored profile are what the expected
        // message depends on.
        main.onActivityResult(99, MainActivity.RESULT_SCORE, null);
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Congratulation!", title(dialog));
        assertEquals("You've increased your previous high score by 40pts to 60pts and lifted up your rank from 2 to 1!",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void restartReplaysLevelWithoutItsPointsOrDiscardsCampaign() {
        String stored = "L24-timer-AI_none-50-Player0-7-false";
        // The controller is created before the profile is written and set up after, so setup
        // already finds the profile.
        ActivityController<CampaignActivity> controller = Robolectric.buildActivity(CampaignActivity.class);
        prefs().edit().putString(key, stored).commit();
        CampaignActivity campaign = controller.setup().get();
        controller.pause().stop();
        Intent result = new Intent().putExtra("campaign",
                SerializationUtil.serialize(new CampaignActivity.CampaignResult(new int[]{20, 0})));
        // Scores 20 and 0 are delivered straight to onActivityResult with the activity's own
        // request and result codes.
        campaign.onActivityResult(CampaignActivity.gameRequestCode, CampaignActivity.gameResultCode, result);
        controller.restart().resume();
        assertEquals("up to\ntimer&counter", campaign.countText.getText().toString());
        // Restart on a finished level starts a campaign game while the stored profile stays
        // exactly as it was, so the level's points are not kept.
        Intent game = clicked(campaign, R.id.btn_campaign_restart);
        assertTrue(game.getBooleanExtra("campaign", false));
        assertEquals(stored, prefs().getString(key, ""));

        // On the start view of a campaign under way, restart begins a new one.
        campaign = campaignWith(stored);
        assertEquals(View.VISIBLE, campaign.restartButton.getVisibility());
        assertNotNull(clicked(campaign, R.id.btn_campaign_restart));
        // Restart from the start view resets the stored profile to the default, with slot 0.
        PlayerProfile saved = new PlayerProfile(prefs().getString(key, ""));
        assertTrue(saved.isDefault());
        assertEquals(0, saved.slot);
    }

    @Test
    public void levelAboveFreeLimitNeedsFullLicence() {
        // A stored profile that the level label reads as level 82 of 135.
        String level82 = "L24-counter-outgray-100-Player0-1-false";
        CampaignActivity campaign = campaignWith(level82);
        assertEquals("Start: stock Level 82 of 135", campaign.levelText.getText().toString());
        // Without a full licence the next button starts nothing and shows the limit dialog
        // instead.
        assertNull(clicked(campaign, R.id.btn_campaign_next));
        assertEquals("Free Campaign Level Limit reached!", title(ShadowDialog.getLatestDialog()));

        // A licence of maxDays days, which GameRulesTest shows to be permanent, started at 1000
        // ms, unlocks the level so the game starts.
        prefs().edit().putString(AppSettings.fullStateKey, new TrialLicense("1000:" + TrialLicense.maxDays).toString()).commit();
        campaign = campaignWith(level82);
        assertEquals(GameActivity.class.getName(), clicked(campaign, R.id.btn_campaign_next).getComponent().getClassName());
    }
}
